-- name: find-group-ssh-keys
SELECT group_id, public_key_path, private_key_path FROM group_ssh_keys WHERE group_id = :group_id

-- name: insert-group-ssh-keys<!
INSERT INTO group_ssh_keys (group_id, public_key_path, private_key_path)
VALUES (:group_id, :public_key_path, :private_key_path)

-- name: update-group-ssh-keys!
UPDATE group_ssh_keys SET public_key_path = :public_key_path, private_key_path = :private_key_path
WHERE group_id = :group_id

-- name: delete-group-ssh-keys!
DELETE FROM group_ssh_keys WHERE group_id = :group_id
