-- name: developer-aliases-by-configuration
SELECT d.id, d.name, d.exdev, d.excluded, d.team_id, a.id AS alias_id, a.alias
FROM developers d JOIN developer_aliases a ON a.developer_id = d.id
WHERE d.developer_config_id = :developer_config_id
ORDER BY d.id, a.id

-- name: developer-aliases-by-project
SELECT a.alias, d.name
FROM project_developer_configurations p
JOIN developers d ON d.developer_config_id = p.developer_config_id
JOIN developer_aliases a ON a.developer_id = d.id
WHERE p.project_id = :project_id
ORDER BY a.id
