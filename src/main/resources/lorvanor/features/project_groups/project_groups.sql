-- name: select-project-group-by-id
-- The group with one row per assigned project; a group without projects gives one row with a null
-- project_id.
SELECT g.id, g.name, g.parent_id, a.project_id
FROM project_groups g
LEFT JOIN project_group_assignments a ON a.group_id = g.id
WHERE g.id = :id
ORDER BY a.project_id

-- name: select-project-groups
SELECT id, name, parent_id FROM project_groups ORDER BY name

-- name: insert-project-group<!
INSERT INTO project_groups (name, parent_id) VALUES (:name, :parent_id)

-- name: update-project-group-by-id!
UPDATE project_groups SET name = :name WHERE id = :id

-- name: delete-project-group-by-id!
DELETE FROM project_groups WHERE id = :id

-- name: find-project-group-assignment
-- The group the project is assigned to.
SELECT g.id, g.name, g.parent_id
FROM project_group_assignments a
JOIN project_groups g ON g.id = a.group_id
WHERE a.project_id = :project_id

-- name: add-project-to-group!
INSERT INTO project_group_assignments (project_id, group_id) VALUES (:project_id, :group_id)

-- name: move-project-to-group!
UPDATE project_group_assignments SET group_id = :group_id WHERE project_id = :project_id

-- name: remove-project-from-group!
DELETE FROM project_group_assignments WHERE project_id = :project_id
