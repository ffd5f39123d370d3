-- name: select-providers
SELECT id, project_id, type, active, api_url, username, password FROM pr_data_providers

-- name: select-providers-by-project
SELECT id, type, active, api_url, username, password FROM pr_data_providers WHERE project_id = :project_id

-- name: delete-provider-by-project!
DELETE FROM pr_data_providers WHERE project_id = :project_id

-- name: insert-provider<!
INSERT INTO pr_data_providers (project_id, type, active, api_url, username, password)
VALUES (:project_id, :type, :active, :api_url, :username, :password)
