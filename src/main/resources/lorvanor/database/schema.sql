-- The service's tables, created when the database connection first opens.
CREATE TABLE IF NOT EXISTS version_information (
  latest_version        VARCHAR(64),
  latest_stable_version VARCHAR(64),
  minimal_version       VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS instance_network_settings (
  id           INT PRIMARY KEY,
  offline_mode BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS instance_git_settings (
  id         INT PRIMARY KEY,
  git_client VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS project_analyses (
  id            BIGINT AUTO_INCREMENT PRIMARY KEY,
  project_id    BIGINT NOT NULL,
  analysis_time TIMESTAMP NOT NULL,
  dir           VARCHAR(4096)
);

CREATE TABLE IF NOT EXISTS auth_providers (
  id     BIGINT AUTO_INCREMENT PRIMARY KEY,
  type   VARCHAR(64) NOT NULL,
  active BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS auth_provider_role_mappings (
  provider_id BIGINT NOT NULL,
  principal   VARCHAR(1024) NOT NULL,
  role        VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS user_tokens (
  id              BIGINT AUTO_INCREMENT PRIMARY KEY,
  user_id         BIGINT NOT NULL,
  token_hash      VARCHAR(64) NOT NULL UNIQUE,
  additional_data VARCHAR(4096),
  created_at      TIMESTAMP NOT NULL,
  expires_at      TIMESTAMP,
  used_at         TIMESTAMP
);

CREATE TABLE IF NOT EXISTS license (
  id          INT PRIMARY KEY,
  instance_id VARCHAR(64) NOT NULL,
  license_key VARCHAR(8192)
);
