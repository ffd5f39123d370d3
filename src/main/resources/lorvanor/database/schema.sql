-- The service's tables, created when the database connection first opens.
CREATE TABLE IF NOT EXISTS version_information (
  latest_version        VARCHAR(64),
  latest_stable_version VARCHAR(64),
  minimal_version       VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS user_version_information_acknowledge (
  provider VARCHAR(255),
  username VARCHAR(255),
  version  VARCHAR(64)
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

CREATE TABLE IF NOT EXISTS analysis_config (
  id                                    INT AUTO_INCREMENT PRIMARY KEY,
  firstanalysisdate                     DATE,
  update_repositories                   VARCHAR(16) DEFAULT '',
  systemleveltrend                      INT DEFAULT 1,
  vcs                                   VARCHAR(16) DEFAULT 'git',
  ticketidpattern                       CLOB,
  modus_commit_message_pattern          VARCHAR(1024),
  temporal_coupling_strategy            VARCHAR(32) NOT NULL DEFAULT 'BY_TIME',
  complete_history_for_social           INT NOT NULL DEFAULT 0,
  auto_detect_text_files                INT DEFAULT 0,
  lookup_initial_file_size              INT DEFAULT 0,
  team_analysis_start_date              DATE,
  age_is_last_commit                    INT DEFAULT 0,
  calculate_branch_statistics           INT DEFAULT 0,
  branch_delivery_risk_commit_limit     INT NOT NULL DEFAULT 0,
  branch_name_exclusion_pattern         VARCHAR(1024) DEFAULT '',
  branches_analysis_lookback_weeks      INT,
  git_rename_limit                      INT,
  pair_programming_pattern              VARCHAR(1024),
  pair_programming_author_message_pattern VARCHAR(1024),
  combine_authors_field_and_commit_msg_to_deduce_pairs BOOLEAN DEFAULT FALSE,
  hotspots_defect_mining_pattern        VARCHAR(1024),
  code_ownership_source_file_names      VARCHAR(1024),
  hotspots_sliding_window_time          VARCHAR(32),
  pm_data_sliding_window_time           VARCHAR(32),
  team_analysis_sliding_window_time     VARCHAR(32),
  x_ray_separate_overloads              BOOLEAN,
  xray_min_coupling_degree              INT,
  use_parallel_code_health_strategy     BOOLEAN DEFAULT TRUE,
  scan_all_code_in_project              BOOLEAN DEFAULT FALSE,
  code_health_alert_level               VARCHAR(32),
  global_code_health_custom_rules       CLOB,
  disable_code_health_custom_rules      BOOLEAN,
  pm_data_remove_outliers               BOOLEAN,
  cache_pm_data                         BOOLEAN,
  cache_vcs_data                        BOOLEAN,
  cache_scoring_data                    BOOLEAN,
  delivery_performance_strategy         VARCHAR(32),
  delivery_performance_release_tag      VARCHAR(256),
  enable_architectural_match_priority   BOOLEAN
);

CREATE TABLE IF NOT EXISTS project (
  id                               INT AUTO_INCREMENT PRIMARY KEY,
  name                             VARCHAR(256) NOT NULL,
  description                      CLOB,
  path                             CLOB,
  status                           VARCHAR(64),
  config                           INT REFERENCES analysis_config(id),
  complexitytrend                  INT,
  risingspots                      INT,
  analysisdest                     CLOB,
  gitremotelocalpath               VARCHAR(1024),
  ticket_id_uri_template           CLOB,
  code_coverage_exclusions_content CLOB,
  code_comment_enabled             BOOLEAN,
  max_history_depth                INT,
  max_historic_age                 INT,
  fixed_repo_roots                 BOOLEAN,
  fixed_results_root               BOOLEAN,
  project_owner                    VARCHAR(256),
  do_housekeeping                  BOOLEAN,
  restricted_access                BOOLEAN DEFAULT FALSE,
  always_comment                   BOOLEAN,
  coupling_threshold               INT,
  delta_branch_name_exclusion_pattern VARCHAR(1024),
  delta_ignore_other_branches      BOOLEAN,
  qg_preset                        VARCHAR(64),
  qg_hotspot_decline               BOOLEAN,
  qg_critical_health_rules         BOOLEAN,
  qg_advisory_health_rules         BOOLEAN,
  qg_new_code_health               BOOLEAN,
  qg_refactoring_goals             BOOLEAN,
  qg_supervise_goals               BOOLEAN,
  codeowners_for_critical_code     BOOLEAN,
  created_at                       TIMESTAMP
);

CREATE TABLE IF NOT EXISTS project_repositories (
  project_id INT NOT NULL REFERENCES project(id) ON DELETE CASCADE,
  path       VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS project_groups (
  id        INT AUTO_INCREMENT PRIMARY KEY,
  name      VARCHAR(256) NOT NULL UNIQUE,
  parent_id INT REFERENCES project_groups(id)
);

CREATE TABLE IF NOT EXISTS project_group_assignments (
  project_id INT NOT NULL PRIMARY KEY REFERENCES project(id) ON DELETE CASCADE,
  group_id   INT NOT NULL REFERENCES project_groups(id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS project_custom_defaults (
  id                INT PRIMARY KEY,
  source_project_id INT REFERENCES project(id) ON DELETE SET NULL
);

CREATE TABLE IF NOT EXISTS status_badge_authorizations (
  project_id INT NOT NULL REFERENCES project(id) ON DELETE CASCADE,
  identifier VARCHAR(64) NOT NULL,
  visibility VARCHAR(32) NOT NULL,
  PRIMARY KEY (project_id, identifier)
);

CREATE TABLE IF NOT EXISTS group_ssh_keys (
  group_id         INT NOT NULL PRIMARY KEY REFERENCES project_groups(id) ON DELETE CASCADE,
  public_key_path  VARCHAR(4096) NOT NULL,
  private_key_path VARCHAR(4096) NOT NULL
);

CREATE TABLE IF NOT EXISTS users_with_principals (
  id         BIGINT AUTO_INCREMENT PRIMARY KEY,
  name       VARCHAR(1024) NOT NULL,
  provider   VARCHAR(64),
  last_login TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_principals (
  id      BIGINT AUTO_INCREMENT PRIMARY KEY,
  user_id BIGINT NOT NULL REFERENCES users_with_principals(id) ON DELETE CASCADE,
  name    VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS plugin_extensions (
  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
  external_id VARCHAR(255) NOT NULL UNIQUE,
  name        VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS plugin_settings (
  id           BIGINT AUTO_INCREMENT PRIMARY KEY,
  extension_id BIGINT NOT NULL,
  external_id  VARCHAR(255) NOT NULL,
  name         VARCHAR(1024),
  type         VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS plugin_setting_values (
  id         BIGINT AUTO_INCREMENT PRIMARY KEY,
  setting_id BIGINT NOT NULL,
  project_id BIGINT,
  group_id   BIGINT,
  value      VARCHAR(8192)
);

CREATE TABLE IF NOT EXISTS pr_data_providers (
  id         BIGINT AUTO_INCREMENT PRIMARY KEY,
  project_id BIGINT NOT NULL,
  type       VARCHAR(64) NOT NULL,
  active     BOOLEAN NOT NULL DEFAULT TRUE,
  api_url    VARCHAR(2048),
  username   VARCHAR(1024),
  password   VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS analysis_warnings (
  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
  analysis_id BIGINT NOT NULL,
  name        VARCHAR(255) NOT NULL,
  description VARCHAR(4096),
  category    VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS external_applications (
  id   VARCHAR(255) PRIMARY KEY,
  path VARCHAR(4096)
);

CREATE TABLE IF NOT EXISTS developers (
  id                  BIGINT AUTO_INCREMENT PRIMARY KEY,
  developer_config_id BIGINT NOT NULL,
  name                VARCHAR(1024) NOT NULL,
  exdev               BOOLEAN DEFAULT FALSE,
  excluded            BOOLEAN DEFAULT FALSE,
  team_id             BIGINT
);

CREATE TABLE IF NOT EXISTS developer_aliases (
  id           BIGINT AUTO_INCREMENT PRIMARY KEY,
  developer_id BIGINT NOT NULL,
  alias        VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS project_developer_configurations (
  project_id          BIGINT PRIMARY KEY,
  developer_config_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS code_improvements (
  id                  BIGINT AUTO_INCREMENT PRIMARY KEY,
  project_id          BIGINT NOT NULL,
  improvement_type    VARCHAR(255) NOT NULL,
  language            VARCHAR(64),
  filename            VARCHAR(4096) NOT NULL,
  commit_hash         VARCHAR(64) NOT NULL,
  basic_date_time     TIMESTAMP,
  commit_title        CLOB,
  commit_full_message CLOB,
  diff                CLOB,
  training_data       CLOB,
  model_score         DOUBLE,
  UNIQUE (project_id, improvement_type, commit_hash, filename)
);
