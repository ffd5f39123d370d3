-- name: select-extensions
SELECT id, external_id, name FROM plugin_extensions

-- name: select-extensions-by-external-id
SELECT id, external_id, name FROM plugin_extensions WHERE external_id = :external_id

-- name: delete-extensions-by-external-id!
DELETE FROM plugin_extensions WHERE external_id = :external_id

-- name: update-extension-by-external-id!
UPDATE plugin_extensions SET name = :name WHERE external_id = :external_id

-- name: insert-extension<!
INSERT INTO plugin_extensions (external_id, name) VALUES (:external_id, :name)

-- name: select-settings-by-extension-id
SELECT id, external_id, name, type FROM plugin_settings WHERE extension_id = :extension_id

-- name: select-settings-by-extension-and-external-id
SELECT id, external_id, name, type FROM plugin_settings
WHERE extension_id = :extension_id AND external_id = :external_id

-- name: delete-settings-by-extension-id!
DELETE FROM plugin_settings WHERE extension_id = :extension_id

-- name: update-settings-by-extension-and-external-id!
UPDATE plugin_settings SET name = :name, type = :type
WHERE extension_id = :extension_id AND external_id = :external_id

-- name: insert-setting<!
INSERT INTO plugin_settings (extension_id, external_id, name, type)
VALUES (:extension_id, :external_id, :name, :type)

-- name: select-values-by-setting-and-group-id
SELECT value FROM plugin_setting_values WHERE setting_id = :setting_id AND group_id = :group_id ORDER BY id

-- name: select-values-by-setting-and-project-id
SELECT value FROM plugin_setting_values WHERE setting_id = :setting_id AND project_id = :project_id ORDER BY id

-- name: select-global-values-by-setting-id
SELECT value FROM plugin_setting_values
WHERE setting_id = :setting_id AND group_id IS NULL AND project_id IS NULL ORDER BY id

-- name: delete-values-by-setting-and-group-id!
DELETE FROM plugin_setting_values WHERE setting_id = :setting_id AND group_id = :group_id

-- name: delete-values-by-setting-and-project-id!
DELETE FROM plugin_setting_values WHERE setting_id = :setting_id AND project_id = :project_id

-- name: delete-global-values-by-setting-id!
DELETE FROM plugin_setting_values WHERE setting_id = :setting_id AND group_id IS NULL AND project_id IS NULL

-- name: insert-value<!
INSERT INTO plugin_setting_values (setting_id, project_id, group_id, value)
VALUES (:setting_id, :project_id, :group_id, :value)

-- name: select-values-by-extension-and-group-id
SELECT s.external_id, s.type, v.value FROM plugin_setting_values v
JOIN plugin_settings s ON s.id = v.setting_id
WHERE s.extension_id = :extension_id AND v.group_id = :group_id ORDER BY v.id

-- name: select-values-by-extension-and-project-id
SELECT s.external_id, s.type, v.value FROM plugin_setting_values v
JOIN plugin_settings s ON s.id = v.setting_id
WHERE s.extension_id = :extension_id AND v.project_id = :project_id ORDER BY v.id

-- name: select-global-values-by-extension-id
SELECT s.external_id, s.type, v.value FROM plugin_setting_values v
JOIN plugin_settings s ON s.id = v.setting_id
WHERE s.extension_id = :extension_id AND v.group_id IS NULL AND v.project_id IS NULL ORDER BY v.id
