-- name: find-path-for-application
SELECT path FROM external_applications WHERE id = :id

-- name: update-path-for-application!
UPDATE external_applications SET path = :path WHERE id = :id

-- name: insert-path-for-application!
INSERT INTO external_applications (id, path) VALUES (:id, :path)
