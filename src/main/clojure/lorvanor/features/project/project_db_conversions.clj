;; Translates project settings between database rows, which use snake_case column keys, CLOB text
;; and integer flags, and the kebab-case "readable" maps used elsewhere, in both directions. The
;; readers (db-project->readable*, delta-configuration->readable, db-project-list-item->readable
;; and friends) turn raw rows into readable maps. The writers (as-db-analysis-configuration,
;; as-insertable-project, as-updateable-project and the readable->db helpers) go the other way.
;; Several pairs are inverses and must stay in step on key spelling and encodings, e.g. the branch
;; fields, the temporal coupling strategy strings and the pair-programming keys.
(ns ^{:doc "This ns is for functions for transforming project data to and from the db format."}
  lorvanor.features.project.project-db-conversions
  (:require [lorvanor.database.db :as db]
            [clj-time.coerce :as time-coerce]
            [clj-time.core :as time-core]
            [clojure.string :as str]
            [clojure.set :as set]
            [ixravan.features.config.pr-config :as pr-config]
            [ixravan.features.util.maps :refer [->db-keys map-of map-of-kebab map-of-kebab?]]
            [medley.core :as m]))

;; Builds the db form of the delta and quality-gate settings from a readable project map; each nil
;; setting is replaced by the default from the pr-config property lists before the keys are
;; converted with ->db-keys.
(defn readable-delta-configuration->db-format
  [{:keys [always-comment coupling-threshold delta-branch-name-exclusion-pattern delta-ignore-other-branches
           qg-preset qg-hotspot-decline? qg-critical-health-rules?
           qg-advisory-health-rules? qg-new-code-health? qg-refactoring-goals? qg-supervise-goals? codeowners-for-critical-code?]
    :as   _project}]
  ;; defaults maps each property :id to its :default; because into keeps the last entry, an id
  ;; present in both lists takes its default from qg-properties.
  (let [data     (map-of-kebab always-comment
                                coupling-threshold
                                delta-branch-name-exclusion-pattern
                                delta-ignore-other-branches
                                qg-preset
                                qg-hotspot-decline?
                                qg-critical-health-rules?
                                qg-advisory-health-rules?
                                qg-new-code-health?
                                qg-refactoring-goals?
                                qg-supervise-goals?
                                codeowners-for-critical-code?)
        defaults (into {} (map (juxt :id :default)) (concat pr-config/general-delta-properties
                                                            pr-config/qg-properties))]
    ;; nil values fall back to the configured default for that key
    (->db-keys (m/map-kv-vals (fn [k v]
                                ;; Only nil triggers the fallback; an explicit false is kept as
                                ;; false, so a switched-off flag is not reset to its default.
                                (if (nil? v)
                                  ;; A key with no matching property :id falls back to nil, so the
                                  ;; key stays in the map with a nil value.
                                  (defaults k)
                                  v))
                              data))))

;; Reads the three pair-programming columns from a raw row into readable keys.
(defn pair-programming-configuration->readable
  [{:keys [pair_programming_pattern pair_programming_author_message_pattern]
    :as   raw-project}]
  {:pair-programming-pattern                                pair_programming_pattern
   :pair-programming-author-message-pattern                 pair_programming_author_message_pattern
   :combine-authors-field-and-commit-msg-to-deduce-pairs? (get raw-project :combine_authors_field_and_commit_msg_to_deduce_pairs false)})

;; Inverse of pair-programming-configuration->readable. Values are copied as they are, with no
;; defaults, so a missing readable key writes nil to its column.
(defn readable-pair-programming-configuration->db-format
  [{:keys [pair-programming-pattern
           pair-programming-author-message-pattern
           combine-authors-field-and-commit-msg-to-deduce-pairs?]
    :as   _project}]
  {:pair_programming_pattern                                pair-programming-pattern
   :pair_programming_author_message_pattern                 pair-programming-author-message-pattern
   :combine_authors_field_and_commit_msg_to_deduce_pairs combine-authors-field-and-commit-msg-to-deduce-pairs?})

;; Extracts code-health settings from a raw row. The true and false fallbacks apply only when the
;; key is absent from the row, not when the column value is nil.
(defn db-project->code-health-config
  [raw-project]
  {:use-parallel-code-health-strategy  (get raw-project :use_parallel_code_health_strategy true)
   :scan-all-code-in-project           (get raw-project :scan_all_code_in_project false)
   :code-health-alert-level            (get raw-project :code_health_alert_level)
   :global-code-health-custom-rules    (get raw-project :global_code_health_custom_rules)
   :disable-code-health-custom-rules   (get raw-project :disable_code_health_custom_rules)
   })

;; Reads the delta and quality-gate columns of a raw row into a readable map, the counterpart of
;; readable-delta-configuration->db-format.
(defn delta-configuration->readable
  [{:keys [always_comment coupling_threshold delta_branch_name_exclusion_pattern delta_ignore_other_branches
           qg_preset qg_hotspot_decline qg_critical_health_rules qg_advisory_health_rules
           qg_new_code_health qg_refactoring_goals qg_supervise_goals codeowners_for_critical_code]
    :as   _raw-project}]

  ;; The two helper results have no keys in common, so merge only joins them.
  (merge
    (map-of-kebab
      always_comment
      coupling_threshold
      delta_branch_name_exclusion_pattern
      delta_ignore_other_branches
      qg_preset)
    ;; These are exactly the fields that readable-delta-configuration->db-format destructures with
    ;; a trailing ?, so they go through map-of-kebab? rather than map-of-kebab.
    (map-of-kebab?
      qg_hotspot_decline
      qg_critical_health_rules
      qg_advisory_health_rules
      qg_new_code_health
      qg_refactoring_goals
      qg_supervise_goals
      codeowners_for_critical_code)))

;; Builds the short project summary used in project lists from a joined project row. CLOB columns
;; are declobbed, a missing description becomes "", and last_status_change is converted only when
;; present, otherwise nil.
(defn db-project-list-item->readable
  [_connection
   {:keys [id
           name
           description
           status
           last_status_change
           analysisdest
           analysis_path
           group_name
           group_id]}]
  {:description          (or (db/declob description) "")
   :group-id             group_id
   :name                 name
   :last-status-change   (when last_status_change (time-coerce/from-sql-date last_status_change))
   :analysisstatus       status
   :group-name           group_name
   :id                   id
   :pending-analysis-path (db/declob analysis_path)
   :analysis-destination (db/declob analysisdest)})

;; Maps the readable code-health keys back to their column names; a key absent from the input
;; yields nil for its column.
(defn readable-code-health-config->db-format [project]
  {:scan_all_code_in_project           (:scan-all-code-in-project project)
   :code_health_alert_level            (:code-health-alert-level project)
   :use_parallel_code_health_strategy (:use-parallel-code-health-strategy project)
   :global_code_health_custom_rules (:global-code-health-custom-rules project)
   :disable_code_health_custom_rules (:disable-code-health-custom-rules project)})

;; Strips readable keys that as-db-analysis-configuration writes again under their db column names,
;; so the merged result does not carry both forms. Keys not listed here, such as :name or :id, pass
;; through to the db map unchanged. Each key must be spelled exactly as the readers produce it,
;; e.g. :limit_branch_prediciton_commits as built by db-branch-fields->readable.
(defn remove-remapped-keys [project]
  (dissoc project
          :analysis-start-date
          :temporal-coupling-strategy
          :modus-commit-message-pattern
          :complete-history-for-social
          :auto-detect-text-files
          :lookup-copied-content
          :gitremotelocalpath
          :update-repositories
          :scan-all-code-in-project
          :code-health-alert-level
          :global-code-health-custom-rules
          :disable-code-health-custom-rules
          :code-coverage-exclusions-content
          :team-analysis-start-date
          :age-is-last-commit
          :calculate-branch-statistics
          :limit_branch_prediciton_commits
          :branch-name-exclusion-pattern
          :max_branch_risk_history_depth
          :pair-programming-pattern
          :pair-programming-author-message-pattern
          :combine-authors-field-and-commit-msg-to-deduce-pairs?
          :hotspots-defect-mining-pattern
          :code-ownership-source-file-names
          :defect_source
          :hotspots-sliding-window-time
          :pm-data-sliding-window-time
          :team-analysis-sliding-window-time
          :present-x-ray-overloads-separately
          :use-parallel-code-health-strategy
          :pm-data-remove-outliers
          :delivery-performance-strategy
          :delivery-performance-release-tag
          :branches-analysis-lookback-weeks
          ))

;; Builds the row for inserting a new project. The ids of the already created analysis,
;; complexity-trend and rising-hotspot configs are passed in and stored as foreign keys. :path
;; starts as "", and :created_at is stamped with the current time. code_comment_enabled is true
;; only for a non-empty biomarker config; nil counts as empty, so it gives false.
(defn as-insertable-project
  [{:keys [name analysis-destination local-path-for-remotes ticket-id-uri-template do_housekeeping
           max_historic_age max_history_depth project_owner fixed_repo_roots fixed_results_root
           code-comments-biomarker-config code-coverage-exclusions-content]}
   analysis-config-id complexity-trend-config-id new-rising-hotspot-config-id]
  {:path                             ""
   :max_history_depth                max_history_depth
   :fixed_repo_roots                 fixed_repo_roots
   :code_comment_enabled             (not (empty? code-comments-biomarker-config))
   :config                           analysis-config-id
   :code_coverage_exclusions_content code-coverage-exclusions-content
   :name                             name
   :ticket_id_uri_template           ticket-id-uri-template
   :fixed_results_root               fixed_results_root
   :project_owner                    project_owner
   :risingspots                      new-rising-hotspot-config-id
   :analysisdest                     analysis-destination
   :max_historic_age                 max_historic_age
   :complexitytrend                  complexity-trend-config-id
   :do_housekeeping                  do_housekeeping
   :gitremotelocalpath               local-path-for-remotes
   :created_at                       (time-coerce/to-date (time-core/now))})

;; Builds the update map for an existing project from the same readable fields as the insert, minus
;; the config ids and creation time, plus description. The project id goes under :? as a
;; one-element vector.
(defn as-updateable-project
  [project-id {:keys [name analysis-destination ticket-id-uri-template do_housekeeping max_historic_age
                      max_history_depth description project_owner fixed_repo_roots fixed_results_root
                      code-comments-biomarker-config code-coverage-exclusions-content]}]
  {:description                      description
   :max_history_depth                max_history_depth
   :fixed_repo_roots                 fixed_repo_roots
   :code_comment_enabled             (not (empty? code-comments-biomarker-config))
   :code_coverage_exclusions_content code-coverage-exclusions-content
   :name                             name
   :ticket_id_uri_template           ticket-id-uri-template
   :fixed_results_root               fixed_results_root
   :project_owner                    project_owner
   :?                                [project-id]
   :analysisdest                     analysis-destination
   :max_historic_age                 max_historic_age
   :do_housekeeping                  do_housekeeping})

;; Adds the config id under :? to the given map; the merge replaces any :? already present in
;; project.
(defn as-updateable-complexity-trendconfig
  [config-id project]
  (merge project
         {:? [config-id]}))

;; Same shape as as-updateable-complexity-trendconfig: the config id under :? replaces any existing
;; :?.
(defn as-updateable-rising-hotspots-config
  [config-id project]
  (merge project
         {:? [config-id]}))

;; Renames the numbered pattern columns of a temporal coupling filter row to kebab-case keys.
(defn as-readable-temporal-coupling-filter
  [{:keys [name pattern_1 pattern_2]}]
  {:name      name
   :pattern-1 pattern_1
   :pattern-2 pattern_2})

;; Single source for the strategy encodings. temporal-coupling-strategy->string looks keywords up
;; directly, and string->temporal-coupling-strategy looks strings up through the inverted map.
(def temporal-coupling-strategy-strings
  {:by-time      "BY_TIME"
   :by-ticket-id "BY_TICKET_ID"})

(defn- string->temporal-coupling-strategy
  [s]
  ;; Inverts the table on each call, e.g. "BY_TIME" gives :by-time.
  (or (get (set/map-invert temporal-coupling-strategy-strings) s)
      ;; Any other value, nil included, throws ex-info; pr-str keeps the quotes, so an empty string
      ;; is visible in the message.
      (throw (ex-info (str "Invalid temporal coupling strategy string: " (pr-str s))
                      {}))))

;; Removes these raw column keys from a db row, leaving the remaining columns. Many of them, such
;; as the delta, quality-gate and code-health columns, are ones the readers in this namespace
;; translate.
(defn dissoc-project
  [raw-project]
  (dissoc raw-project
          :analysisdest
          :temporal_coupling_strategy
          :complete_history_for_social
          :ticket_id_uri_template
          :auto_detect_text_files
          :lookup_initial_file_size
          :team_analysis_start_date
          :age_is_last_commit
          :calculate_branch_statistics
          :git_rename_limit
          :branch_delivery_risk_commit_limit
          :branch_name_exclusion_pattern
          :branches_analysis_lookback_weeks
          :always_comment
          :coupling_threshold
          :delta_branch_name_exclusion_pattern
          :delta_ignore_other_branches
          :qg_preset
          :qg_hotspot_decline
          :qg_critical_health_rules
          :qg_advisory_health_rules
          :qg_new_code_health
          :qg_refactoring_goals
          :qg_supervise_goals
          :codeowners_for_critical_code
          :scan_all_code_in_project
          :code_health_alert_level
          :global_code_health_custom_rules
          :disable_code_health_custom_rules
          :code_coverage_exclusions_content
          :gitremotelocalpath
          :description
          :pair_programming_pattern
          :combine_authors_field_and_commit_msg_to_deduce_pairs
          :restricted_access
          :hotspots_defect_mining_pattern
          :code_ownership_source_file_names
          :hotspots_sliding_window_time
          :pm_data_sliding_window_time
          :team_analysis_sliding_window_time
          :x_ray_separate_overloads
          :xray_min_coupling_degree
          :pair_programming_author_message_pattern
          :use_parallel_code_health_strategy
          :pm_data_remove_outliers
          :cache_pm_data
          :cache_vcs_data
          :cache_scoring_data
          :delivery_performance_strategy
          :delivery_performance_release_tag
          :enable_architectural_match_priority))

;; Integer codes of the systemleveltrend column mapped to trend options.
(def ^{:const true} supported-system-level-trends {1 :no-system-level-trend
                                                   2 :run-system-level-trend})

(defn- db-systemleveltrend->system-level-trend-option
  [v]
  ;; Any code outside the table, nil included, falls back to :no-system-level-trend; for example 2
  ;; gives :run-system-level-trend, and 7 gives :no-system-level-trend.
  (get supported-system-level-trends v :no-system-level-trend))

(defn temporal-coupling-strategy->string
  [strategy]
  ;; Throws for any keyword outside the table, nil included, so a project passed to
  ;; as-db-analysis-configuration must carry a valid :temporal-coupling-strategy.
  (or (get temporal-coupling-strategy-strings strategy)
      (throw (ex-info (str "Invalid temporal coupling strategy: "
                           strategy)
                      {}))))

(defn- read-delivery-performance-from [raw-project]
  ;; The "" fallback covers an absent column; a column present with a nil value also passes the
  ;; check below, because empty? of nil is true.
  (let [v (get raw-project :delivery_performance_release_tag "")]
    ;; Both "" and nil read back as nil, so "no release tag" has a single readable form.
    (when-not (empty? v) v)))

;; Decodes the branch columns. branch_delivery_risk_commit_limit must be a number, since comparing
;; nil with < throws. A limit of 250 gives limit true and depth 250. A limit of 0 gives limit false
;; and depth 100. readable-branch-fields->db-format turns this back into 0.
(defn- db-branch-fields->readable
  [{:keys [calculate_branch_statistics branch_delivery_risk_commit_limit branches_analysis_lookback_weeks]
    :as   project}]
  {:calculate-branch-statistics      (= 1 calculate_branch_statistics)
   :branch-name-exclusion-pattern    (get project :branch_name_exclusion_pattern "")
   :limit_branch_prediciton_commits  (< 0 branch_delivery_risk_commit_limit)
   :max_branch_risk_history_depth    (if (< 0 branch_delivery_risk_commit_limit)
                                       branch_delivery_risk_commit_limit
                                       100) ;; With no limit, we still need to provide a value, so we use a default
   :branches-analysis-lookback-weeks branches_analysis_lookback_weeks})

;; Converts a full project row into the readable map. Integer flags become booleans by comparing
;; with 1, CLOB columns are declobbed, and the date columns are turned into strings. Reading throws
;; if complete_history_for_social is nil, because >= needs a number, or if
;; temporal_coupling_strategy is not one of the known strings.
(defn db-project->readable*
  "Helper fn for db-project->readable"
  [{:keys [id
           path
           analysisdest
           firstanalysisdate
           status
           ticketidpattern
           temporal_coupling_strategy
           ticket_id_uri_template
           update_repositories
           systemleveltrend
           gitremotelocalpath
           auto_detect_text_files
           lookup_initial_file_size
           team_analysis_start_date
           age_is_last_commit
           git_rename_limit
           description
           group_name
           group_id
           created_at
           code_coverage_exclusions_content]
    :as raw-project}]
  ;; The branch-field map and the literal map share no keys, so the order of this merge changes
  ;; nothing today; a key added to both would take the literal map's value.
  (merge
    (db-branch-fields->readable raw-project)
    {:complete-history-for-social          (>= (:complete_history_for_social raw-project) 1)
     :description                          (or (db/declob description) "")
     :path                                 (db/declob path)
     :xray-min-coupling-degree             (:xray_min_coupling_degree raw-project)
     :hotspots-sliding-window-time         (:hotspots_sliding_window_time raw-project)
     :present-x-ray-overloads-separately   (:x_ray_separate_overloads raw-project)
     :update-repositories                  (not (str/blank? update_repositories))
     :code-ownership-source-file-names     (:code_ownership_source_file_names raw-project)
     :ticketidpattern                      (or (db/declob ticketidpattern) "")
     :code-coverage-exclusions-content     code_coverage_exclusions_content
     :hotspots-defect-mining-pattern       (:hotspots_defect_mining_pattern raw-project)
     :lookup-copied-content                (= 1 lookup_initial_file_size)
     :delivery-performance-strategy        (:delivery_performance_strategy raw-project)
     :local-path-for-remotes               gitremotelocalpath
     :enable-architectural-match-priority  (:enable_architectural_match_priority raw-project)
     :ticket-id-uri-template               (db/declob ticket_id_uri_template)
     :group-id                             group_id
     :cache-vcs-data                       (:cache_vcs_data raw-project)
     :delivery-performance-release-tag     (read-delivery-performance-from raw-project)
     :age-is-last-commit                   (= 1 age_is_last_commit)
     :analysis-start-date                  (when-not (nil? firstanalysisdate) (db/sql-date->string firstanalysisdate))
     :team-analysis-start-date             (when team_analysis_start_date (db/sql-date->string team_analysis_start_date))
     :team-analysis-sliding-window-time    (:team_analysis_sliding_window_time raw-project)
     :cache-pm-data                        (:cache_pm_data raw-project)
     :analysisstatus                       status
     :pm-data-remove-outliers              (:pm_data_remove_outliers raw-project)
     :cache-scoring-data                   (:cache_scoring_data raw-project)
     :group-name                           group_name
     :system-level-trends                  (db-systemleveltrend->system-level-trend-option systemleveltrend)
     :auto-detect-text-files               (= 1 auto_detect_text_files)
     :id                                   id
     :git-rename-limit                     git_rename_limit
     :modus-commit-message-pattern         (:modus_commit_message_pattern raw-project)
     :created-at                           created_at
     :pm-data-sliding-window-time          (:pm_data_sliding_window_time raw-project)
     :temporal-coupling-strategy           (string->temporal-coupling-strategy temporal_coupling_strategy)
     :analysis-destination                 (db/declob analysisdest)}))

;; Inverse of db-branch-fields->readable: when limiting is off the column gets 0, the value the
;; reader treats as "no limit". For example, limit false with depth 100 writes 0, and reads back as
;; limit false with depth 100.
(defn- readable-branch-fields->db-format
  [{:keys [limit_branch_prediciton_commits
           max_branch_risk_history_depth
           branches-analysis-lookback-weeks
           calculate-branch-statistics]
    :as   project}]
  {:branch_delivery_risk_commit_limit (if limit_branch_prediciton_commits
                                        max_branch_risk_history_depth
                                        0)
   :branch_name_exclusion_pattern    (get project :branch-name-exclusion-pattern "")
   :branches_analysis_lookback_weeks branches-analysis-lookback-weeks
   :calculate_branch_statistics      (if calculate-branch-statistics 1 0)})

;; Turns a readable project map into the analysis-configuration db map. Later maps in the merge
;; override earlier ones, so the explicit column map at the end wins over everything before it.
;; Fixed values are written too: :vcs is always "git", and :update_repositories becomes "" when
;; nil.
(defn as-db-analysis-configuration
  [{:keys [start-date
           analysis-start-date
           update-repositories
           modus-commit-message-pattern
           temporal-coupling-strategy
           local-path-for-remotes
           complete-history-for-social
           auto-detect-text-files
           lookup-copied-content
           team-analysis-start-date
           age-is-last-commit
           code-coverage-exclusions-content
           delivery-performance-release-tag
           delivery-performance-strategy]
    :as   project}]
  ;; The base map with the remapped readable keys removed, so only their db-named versions remain
  ;; in the result.
  (merge (remove-remapped-keys project)
         ;; Pair-programming columns, copied without defaults.
         (readable-pair-programming-configuration->db-format project)
         ;; Code-health columns; a readable key that is absent is written as nil.
         (readable-code-health-config->db-format project)
         ;; Branch columns, including the 0 that encodes "no commit limit".
         (readable-branch-fields->db-format project)
         {:temporal_coupling_strategy              (temporal-coupling-strategy->string temporal-coupling-strategy)
          :pm_data_sliding_window_time             (:pm-data-sliding-window-time project)
          :team_analysis_start_date                (db/string->sql-date team-analysis-start-date)
          :hotspots_sliding_window_time            (:hotspots-sliding-window-time project)
          :cache_pm_data                           (:cache-pm-data project)
          :code_coverage_exclusions_content        code-coverage-exclusions-content
          :code_ownership_source_file_names        (:code-ownership-source-file-names project)
          :x_ray_separate_overloads                (:present-x-ray-overloads-separately project)
          :delivery_performance_strategy           delivery-performance-strategy
          :complete_history_for_social             complete-history-for-social
          :cache_vcs_data                          (:cache-vcs-data project)
          :xray_min_coupling_degree                (:xray-min-coupling-degree project)
          :modus_commit_message_pattern            modus-commit-message-pattern
          :pm_data_remove_outliers                 (:pm-data-remove-outliers project)
          :git_rename_limit                        (:git-rename-limit project)
          :delivery_performance_release_tag        delivery-performance-release-tag
          :firstanalysisdate                       (some-> analysis-start-date not-empty db/string->sql-date)
          :team_analysis_sliding_window_time       (:team-analysis-sliding-window-time project)
          :vcs                                     "git"
          :enable_architectural_match_priority     (:enable-architectural-match-priority project)
          :auto_detect_text_files                  auto-detect-text-files
          :update_repositories                     (or update-repositories "")
          :lookup_initial_file_size                lookup-copied-content
          :hotspots_defect_mining_pattern          (:hotspots-defect-mining-pattern project)
          :cache_scoring_data                      (:cache-scoring-data project)
          :age_is_last_commit                      (if age-is-last-commit 1 0)
          :gitremotelocalpath                      local-path-for-remotes}))
