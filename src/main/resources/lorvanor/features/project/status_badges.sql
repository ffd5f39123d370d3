-- name: status-badges-by-project-id
SELECT identifier, visibility FROM status_badge_authorizations WHERE project_id = :project_id

-- name: insert-status-badge-authorization!
INSERT INTO status_badge_authorizations (project_id, identifier, visibility)
VALUES (:project_id, :identifier, :visibility)

-- name: delete-badge-from-project!
DELETE FROM status_badge_authorizations WHERE project_id = :project_id AND identifier = :identifier

-- name: badge-by-project-id-and-identifier
SELECT identifier, visibility FROM status_badge_authorizations
WHERE project_id = :project_id AND identifier = :identifier
