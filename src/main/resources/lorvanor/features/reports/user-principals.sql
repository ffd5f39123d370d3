-- name: select-users
SELECT id, name, provider, last_login FROM users_with_principals ORDER BY id

-- name: select-users-by-provider
SELECT id, name, provider FROM users_with_principals WHERE provider = :provider ORDER BY id

-- name: select-users-without-provider
SELECT id, name, provider FROM users_with_principals WHERE provider IS NULL ORDER BY id

-- name: select-user-by-id
-- One row per principal of the user, each with the user's name and provider.
SELECT u.name, u.provider, p.name AS principal
FROM users_with_principals u
JOIN user_principals p ON p.user_id = u.id
WHERE u.id = :id
ORDER BY p.id

-- name: insert-user<!
INSERT INTO users_with_principals (name, provider) VALUES (:name, :provider)

-- name: update-provider!
UPDATE users_with_principals SET provider = :provider WHERE id = :id

-- name: update-last-login-timestamp!
UPDATE users_with_principals SET last_login = CURRENT_TIMESTAMP WHERE id = :id

-- name: select-principals-by-user
SELECT name FROM user_principals WHERE user_id = :id ORDER BY id

-- name: delete-principals-by-user!
DELETE FROM user_principals WHERE user_id = :id

-- name: insert-user-principal<!
INSERT INTO user_principals (user_id, name) VALUES (:user_id, :name)

-- name: select-principals
SELECT DISTINCT name FROM user_principals ORDER BY name
