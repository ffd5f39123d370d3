-- The service's tables, created when the database connection first opens.
CREATE TABLE IF NOT EXISTS version_information (
  latest_version        VARCHAR(64),
  latest_stable_version VARCHAR(64),
  minimal_version       VARCHAR(64)
);
