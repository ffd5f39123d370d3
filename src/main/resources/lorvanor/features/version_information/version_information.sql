-- name: delete-version-information!
DELETE FROM version_information

-- name: insert-version-information!
INSERT INTO version_information (latest_version, latest_stable_version, minimal_version)
VALUES (:latest_version, :latest_stable_version, :minimal_version)

-- name: get-version-information
SELECT latest_version, latest_stable_version, minimal_version FROM version_information

-- name: get-user-version-information-acknowledge
SELECT provider, username, version FROM user_version_information_acknowledge
WHERE provider = :provider AND username = :username AND version = :version

-- name: insert-user-version-information-acknowledge!
INSERT INTO user_version_information_acknowledge (provider, username, version)
VALUES (:provider, :username, :version)
