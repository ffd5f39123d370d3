;; Builds the analysis configuration for a new project by merging maps in increasing order of
;; precedence: the system defaults, a ticket-id change coupling default, optional custom defaults
;; copied from a source project stored in the database, and finally the user's own project spec.
;; After the merge, `update-repositories` is forced to false whenever `local-path-for-remotes` is
;; blank. The two `env` lookups in the defaults map are read once, when the namespace loads, not on
;; each project creation. The section and description tables feed `custom-defaults-descriptions`,
;; which groups item texts by section for display and hides items whose feature flags are off.
(ns ^{:doc "This ns defines defaults used when creating new projects and provides\n  functions for merging defaults with user choices."} lorvanor.features.project.project-defaults
  (:require [lorvanor.config :as config :refer [env]]
            [lorvanor.database.db :as db]
            [lorvanor.features.project.project-db :as project-db]
            [lorvanor.features.project.project-custom-defaults-db :as custdef-db]
            [clojure.string :as str]
            [ixravan.sliding-window.hotspots :as sliding-window-for-hotspots]
            [evolutionary-metrics.mining.branch-activity :refer [default-lookback-weeks]]
            [taoensso.timbre :as log]))

;; Standard five-field cron syntax: minute 0, hour 3, any day of month, any month, weekday 0, so
;; analyses run at 03:00 every Sunday. Being `^:const`, the value is inlined where it is
;; referenced.
(def ^:const default-analysis-plan "0 3 * * 0")

;; `add-project-analysis-config-defaults` merges this map directly after
;; `default-analysis-configuration`, so the `:by-time` strategy and nil pattern there are always
;; replaced at that stage. Only custom defaults or the user's spec can change them back.
(def ^:private temporal-coupling-ticket-default
  ;; Ticket-id based change coupling with a generic ticket id pattern.
  {:temporal-coupling-strategy :by-ticket-id
   :ticketidpattern "([A-Z]{2,}-\\d+)"})

;; Default values for a new project. Any of these keys and values can be
;; overridden by the user's choice, which takes precedence.
(def default-analysis-configuration
  {:project_owner ""
   :description ""
   :modus-commit-message-pattern "bug|fix|defect"
   :update-repositories true

   :xrayallrevisions "0"
   :max_history_depth "100"
   :git-rename-limit "1000"

   :analysisplan default-analysis-plan
   :max_branch_risk_history_depth "100"
   :branches-analysis-lookback-weeks (str default-lookback-weeks)
   :rollingaveragedays "7"

   ;; Change coupling
   :temporal-coupling-strategy :by-time
   :ticketidpattern nil
   :temporal_coupling_across_minrevs "5"
   :temporal_coupling_archlevel_across_minrevs "5"
   :temporal_coupling_across_maxchangesetsize "100"
   :temporal-coupling-filters [{:name "C/C++ Includes"
                                :pattern-1 ".+\\.(?:c|cc|cpp|cxx)"
                                :pattern-2 ".+\\.(?:h|hh|hpp|hxx)"}
                               {:name "Java Impls"
                                :pattern-1 ".+\\/.+\\.java"
                                :pattern-2 ".+\\/.+Impl\\.java"}
                               {:name "C# Interfaces"
                                :pattern-1 ".+\\/.+\\.cs"
                                :pattern-2 ".+\\/I.+\\.cs"}
                               {:name "Java Tests"
                                :pattern-1 ".*\\/(?:(?!Test).)+\\.java"
                                :pattern-2 ".*\\/.+Test\\.java"}
                               {:name "Python Tests"
                                :pattern-1 ".*\\/(?:(?!test).)+\\.py"
                                :pattern-2 ".*\\/test_.+\\.py"}
                               {:name "C# Tests"
                                :pattern-1 ".*\\/(?:(?!Test).)+\\.cs"
                                :pattern-2 ".*\\/.+Tests?\\.cs"}]
   :pair-programming-author-message-pattern ""
   :pair-programming-pattern ""

   :pm-data-remove-outliers true
   :excludecontent ""
   :whitelistcontent ""

   :systemleveltrend "1"

   :minspotrevisions "20"
   :minspotcodesize "200"

   :complexitytrendwarninglookbackinmonths "3"
   :max_historic_age "4"

   :local-path-for-remotes ""
   :do_housekeeping "1"
   :minrevs "5"
   :maxchangesetsize "50"
   :minnewspotrank "100"
   :minexdevcontribtime "6"
   :lookup-copied-content "1"
   :spottrendspan "60"

   ;; Authorship options
   :selectdistinctcommits "0"
   :complete-history-for-social "1"

   :exdevcontribenabled true
   ;; Hot spots / X-Ray
   :hotspots-defect-mining-pattern "[Bb]ug|[Ff]ix"
   :hotspots-sliding-window-time sliding-window-for-hotspots/one-year-option
   :present-x-ray-overloads-separately false

   ;; Team analysis options
   :team-analysis-sliding-window-time sliding-window-for-hotspots/three-months-option
   :cache-pm-data true ; Caching of data fetched from pm system
   :pm-data-sliding-window-time sliding-window-for-hotspots/two-years-option

   ;; Branch analysis
   :limit_branch_prediciton_commits true
   :branch-name-exclusion-pattern "/release-"

   :combine-authors-field-and-commit-msg-to-deduce-pairs? false
   :age-is-last-commit true
   :qg-preset "global"
   :disable-code-health-custom-rules false
   :code-ownership-source-file-names "CODEOWNERS"
   :code-health-alert-level "9"
   :global-code-health-custom-rules ""
   :minrankincrease "5"
   :use-parallel-code-health-strategy true
   :delivery-performance-strategy "by-pm-transitions"
   :delivery-performance-release-tag nil
   :calculate-branch-statistics (get-in env [:project-defaults :calculate-branch-statistics]) ;; to enable branches usage analysis
   :scan-all-code-in-project (get-in env [:project-defaults :scan-all-code-in-project])
   :auto-detect-text-files "0"

   ;; Notifications
   :always-comment false
   :coupling-threshold 80

   :enable-architectural-match-priority false

   :cache-vcs-data true
   :cache-scoring-data true

   ;; X-Ray
   :xray-min-coupling-degree "20"
   })

;; This only matters for keys that are also in `default-analysis-configuration`, because
;; `apply-source-project-to-defaults` has already dropped every other key with `select-keys` before
;; this list is applied.
(def ^{:doc "Configuration keys that are present in
  `default-analysis-configuration` but that should not be used as a
  default when coming from an existing project. Example: `description` is
  `\"\"` in the defaults but we don't want to reuse the description of the
  source project as a default."}
  custom-defaults-blacklist
  [:description
   :project_owner
   :local-path-for-remotes
   :whitelistcontent
   :excludecontent
   :lookup-copied-content
   :global-code-health-custom-rules
   :minspotrevisions
   :minspotcodesize
   :minrankincrease
   :minnewspotrank
   :xray-min-coupling-degree])

;; Returns `m` unchanged when `ks` is nil or empty; otherwise it removes each listed key. Keys that
;; are not in `m` are ignored, so the blacklist may name keys the source project lacks.
(defn- multi-dissoc
  [m ks]
  (if (not-empty ks)
    (apply dissoc m ks)
    m))

;; Example: a source project `{:id 7 :description "X" :minrevs "10"}` gives `{:minrevs "10"}`.
;; `:id` is not a default key, and `:description` is blacklisted. A key the source project lacks is
;; simply absent, so the system default survives the merge. A key present with a nil value is kept
;; and will override the default with nil.
(defn- apply-source-project-to-defaults
  [source-project]
  (multi-dissoc
   (select-keys source-project (keys default-analysis-configuration))
   custom-defaults-blacklist))

(defn- custom-defaults-from-project
  "When the feature is enabled and should be used for the project being
  created (determined by `use-custom-defaults?`), derives a set of
  custom project defaults from a predefined existing project. 

  Many of the fields in the existing project are not suitable to be
  used as defaults. They are filtered out in two steps:

  1. Only use keys that are present in `default-analysis-configuration`
  2. Also remove the keys in `custom-defaults-blacklist`."
  [use-custom-defaults?]
  ;; `and` short-circuits: if the feature flag is off or the caller did not ask for custom
  ;; defaults, the database is never asked for a source id, and `source-project-id` is false or
  ;; nil.
  (let [db-spec (db/persistent-connection)
        source-project-id (and (config/ff-on? :custom-default-project-settings)
                               use-custom-defaults?
                               (custdef-db/get-source-project-id db-spec))
        source-project (project-db/project-from db-spec source-project-id)]
    (cond
      ;; An empty map adds nothing when merged, so creation falls back to the system defaults.
      (not source-project-id) {}

      ;; An id is configured but no project row matches it. Creation still proceeds with system
      ;; defaults, and only a warning is logged.
      (not source-project)
      (do (log/warnf "Invalid source project for custom project defaults. Id %s provided but this does not match an existing project." source-project-id)
          {})

      :else (do (log/infof "Applying custom project defaults from project %s when creating project." source-project-id)
                ;; Only keys that survive both filters can override system defaults. The user's
                ;; spec still wins over them in the caller's merge.
                (apply-source-project-to-defaults source-project)))))

(defn- adjust-update-repositories-when-no-local-path-for-remotes
  "If there is no `local-path-for-remotes`, we are probably analyzing
  local git repositories, and in this case `update-repositories`
  doesn't make sense, so we revert to false, ignoring the defaults."
  [{:keys [local-path-for-remotes] :as project-spec-with-defaults}]
  ;; `str/blank?` is true for nil, "" and whitespace-only strings. `local-path-for-remotes` is
  ;; blacklisted, so custom defaults never supply it, and the system default is "". Only a
  ;; non-blank value in the user's spec keeps `:update-repositories` at its merged value.
  (if (str/blank? local-path-for-remotes)
    ;; This runs after the merge, so it overrides even an explicit `:update-repositories true` from
    ;; the user. Example: `{:local-path-for-remotes "  " :update-repositories true}` ends with
    ;; false.
    (assoc project-spec-with-defaults :update-repositories false)
    project-spec-with-defaults))

;; Adds defaults to a project specification. In order of precedence:
;; the user's choices, custom defaults from a source project, and the
;; system wide defaults.
(defn add-project-analysis-config-defaults
  [{:keys [use-custom-project-defaults] :as project-spec}]
  ;; In `merge`, the right-most map wins for a shared key. Example: the spec `{:minrevs "3"
  ;; :use-custom-project-defaults true}` with a source project holding `:minrevs "8"
  ;; :maxchangesetsize "70"` yields `:minrevs "3"`, `:maxchangesetsize "70"`, and the system
  ;; default for everything else.
  (-> default-analysis-configuration
      ;; Note the order of precedence.
      (merge temporal-coupling-ticket-default
             ;; The flag is read from the spec before it is stripped in the next line, which
             ;; decides whether the database is consulted at all.
             (custom-defaults-from-project use-custom-project-defaults) ;; Note that user choices (project-spec) take precedence
             ;; Removing the control flag keeps it out of the stored configuration. Any other spec
             ;; keys, including ones unknown to the defaults, pass through unchanged.
             (dissoc project-spec :use-custom-project-defaults))
      ;; This must come after the merge so the blank-path rule sees the final
      ;; `local-path-for-remotes` and has the last word on `:update-repositories`.
      (adjust-update-repositories-when-no-local-path-for-remotes)))

;; Each entry is a section keyword paired with its display title. The vector order decides the
;; order of sections returned by `custom-defaults-descriptions`. An item whose `:section` keyword
;; is not listed here never appears there.
(def configuration-sections
  [[:general "General"]
   [:teams-devs "Teams / developers"]
   [:analysis-plan "Analysis plan"]
   [:exclusions "Exclusions and filters"]
   [:code-health "Code health"]
   [:ticket-mapping "Ticket ID mapping"]
   [:change-coupling "Change coupling"]
   [:code-churn "Code churn"]
   [:architecture "Architecture"]
   [:branch-analyses "Branches, risks and processes"]
   [:delta "Delta analysis"]
   [:delivery "Delivery performance"]])

;; Human readable texts for the configuration items, grouped into
;; `configuration-sections` by the `:section` key. Items with `:ffs`
;; are only shown when all those feature flags are on.
(def default-configuration-item-descriptions
  {:complete-history-for-social
   {:section :general
    :description "Use the complete Git history for knowledge metrics"}
   :temporal_coupling_across_minrevs
   {:section :change-coupling
    :description "Minimum co-occurrences across commits "}
   :hotspots-sliding-window-time
   {:section :general
    :description "Hotspot analysis time span"}
   :minrevs
   {:section :change-coupling
    :description "Minimum revisions"}
   :present-x-ray-overloads-separately
   {:section :code-health
    :description "X-ray: Analyse overloaded methods separately"}
   :calculate-branch-statistics
   {:section :branch-analyses
    :description "Enable branch analyses"}
   :update-repositories
   {:section :general
    :description "Update repositories before analysis"}
   :code-ownership-source-file-names
   {:section :teams-devs
    :description "CODEOWNERS files"}
   :spottrendspan
   {:section :code-health
    :description "Rising hotspots: Range for trend supervision"}
   :ticketidpattern
   {:section :ticket-mapping
    :description "Ticket ID pattern"}
   :max_history_depth
   {:section :analysis-plan
    :description "Number of analysis results to keep"}
   :hotspots-defect-mining-pattern
   {:section :code-health
    :description "Hotspots defect mining pattern"}
   :limit_branch_prediciton_commits
   {:section :branch-analyses
    :description "Limit branch risk prediction"}
   :exdevcontribenabled
   {:section :teams-devs
    :description "Enable ex-developer warning"}
   :complexitytrendwarninglookbackinmonths
   {:section :code-health
    :description "Complexity trends: Cut-off code age for early warning"}
   :coupling-threshold
   {:section :delta
    :description "Change coupling threshold"}
   :delivery-performance-strategy
   {:section :delivery
    :description "Release strategy"}
   :enable-architectural-match-priority
   {:section :architecture
    :description "Enable match priority of architectural components"
    :ffs [:ranked-architectural-components]}
   :cache-vcs-data
   {:section :general
    :description "Enable cache of VCS data"}
   :delivery-performance-release-tag
   {:section :delivery
    :description "Release tag"}
   :age-is-last-commit
   {:section :code-health
    :description "Code age: use last commit as age reference"}
   :max_branch_risk_history_depth
   {:section :branch-analyses
    :description "Max Commits to Analyse on Branch"}
   :use-parallel-code-health-strategy
   {:section :code-health
    :description "Calculate Code Health in Parallel"}
   :qg-preset
   {:section :delta
    :description "Quality Gate Preset"}
   :selectdistinctcommits
   {:section :exclusions
    :description "Select distinct commits"}
   :temporal_coupling_across_maxchangesetsize
   {:section :change-coupling
    :description "Maximum changeset size across commits"}
   :rollingaveragedays
   {:section :code-churn
    :description "Rolling average"}
   :always-comment
   {:section :delta
    :description "Always comment on PRs"}
   :analysisplan
   {:section :analysis-plan
    :description "Default analysis schedule"}
   :team-analysis-sliding-window-time
   {:section :general
    :description "Team analysis time span"}
   :minexdevcontribtime
   {:section :teams-devs
    :description "Ex-developer warning: minimum time since last contribution"}
   :cache-pm-data
   {:section :delivery
    :description "Enable cache of Project Management integration data"}
   :temporal_coupling_archlevel_across_minrevs
   {:section :change-coupling
    :description "Architectural-level: minimum co-occurrence"}
   :pm-data-remove-outliers
   {:section :delivery
    :description "Remove outliers in project management data"}
   :maxchangesetsize
   {:section :change-coupling
    :description "Maximum changeset size"}
   :disable-code-health-custom-rules
   {:section :code-health
    :description "Disable custom code health rules"}
   :branch-name-exclusion-pattern
   {:section :branch-analyses
    :description "Branch name exclusion pattern"}
   :code-health-alert-level
   {:section :code-health
    :description "Code Health alert level"}
   :cache-scoring-data
   {:section :general
    :description "Enable cache of Code Health Score data"}
   :branches-analysis-lookback-weeks
   {:section :branch-analyses
    :description "Age of an active branch"}
   :auto-detect-text-files
   {:section :exclusions
    :description "Detect all files with text content"}
   :xrayallrevisions
   {:section :code-health
    :description "X-ray: Include all revisions"}
   :combine-authors-field-and-commit-msg-to-deduce-pairs?
   {:section :teams-devs
    :description "Pair programming: Combine authors field and commit body to deduce pairs"}
   :temporal-coupling-filters
   {:section :change-coupling
    :description "Change coupling filters"}
   :git-rename-limit
   {:section :code-health
    :description "Maximum number of files in a commit for rename detection"}
   :max_historic_age
   {:section :analysis-plan
    :description "Maximum age of analysis results"}
   :modus-commit-message-pattern
   {:section :teams-devs
    :description "Commit Message Match"}
   :do_housekeeping
   {:section :analysis-plan
    :description "Enable housekeeping"}
   :scan-all-code-in-project
   {:section :code-health
    :description "Full code health scan"}
   :pm-data-sliding-window-time
   {:section :general
    :description "PM data: Cost analysis time span"}
   :pair-programming-pattern
   {:section :teams-devs
    :description "Pair programming pattern: authors from commit message"}
   :systemleveltrend
   {:section :architecture
    :description "System-level complexity trend"}
   :pair-programming-author-message-pattern
   {:section :teams-devs
    :description "Pair programming pattern: authors from git author field"}
   :temporal-coupling-strategy
   {:section :change-coupling
    :description "Change coupling strategy"}})

;; The result is a vector of `{:section-title :items}` maps, one for each section that has at least
;; one visible item, in `configuration-sections` order. `:items` holds only the description
;; strings, not the configuration keys.
(defn custom-defaults-descriptions
  "Returns a vector maps containing information about the configuration
  defaults that can be customized by setting a source project."
  []
  ;; We turn `configuration-sections` and
  ;; `default-configuration-item-descriptions` into something more
  ;; suitable for the frontend
  (reduce
   ;; Each step receives the accumulated vector and one destructured `[keyword title]` pair from
   ;; `configuration-sections`.
   (fn [acc [section-kw section-title]]
     ;; Item order within a section follows the iteration order of `vals` on a map literal this
     ;; large, which is a hash map, so it is not the order written in the source.
     (let [items (map :description (filter #(= section-kw (:section %))
                                           ;; An item without `:ffs` always passes. An item with
                                           ;; `:ffs` passes only when every listed flag is on; for
                                           ;; example, `:enable-architectural-match-priority` needs
                                           ;; `:ranked-architectural-components`. Flag checks are
                                           ;; repeated for each section because this filter runs
                                           ;; inside the reducing function.
                                           (filter (fn [{:keys [ffs]}] (or (not ffs) (every? config/ff-on? ffs)))
                                                   (vals default-configuration-item-descriptions))))]
       ;; A section whose items are all in other sections, or all hidden by flags, is left out
       ;; entirely rather than returned with an empty list. The architecture section survives a
       ;; disabled flag because `:systemleveltrend` has no flags.
       (if (not-empty items)
         (conj acc {:section-title section-title
                    :items items})
         acc)))
   []
   configuration-sections))
