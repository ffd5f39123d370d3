-- name: select-auth-providers
-- All configured authentication providers.
SELECT id, type, active
  FROM auth_providers
 ORDER BY id;

-- name: select-provider-role-mapping
-- The roles that the principals (user names, groups) of one provider are given.
SELECT principal, role
  FROM auth_provider_role_mappings
 WHERE provider_id = :provider_id;
