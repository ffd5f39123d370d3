;; Builds one CSV row per commit mapped to a ticket, combining the author's experience and
;; ownership of the file, the ticket's cycle time on that file, whether it was a bug fix, and the
;; file's code health. `mine` checks project flags and that its input files exist, reads every
;; input, and hands them to `knowledge-with-impact-by-file`, which builds its lookups once and runs
;; each commit through enrichment steps. Rows missing any statistic are dropped, and the real file
;; path is stripped so only the anonymized module name is written.
;; `persist-issues-with-cycle-time-by-file` writes, earlier in the run, the JSON that `mine`
;; requires.
(ns ixravan.mining-tasks.knowledge-impact
  (:require [ixravan.analysis.paths :as paths]
            [clojure.java.io :as io]
            [taoensso.timbre :as log]
            [semantic-csv.core :as sc]
            [ixravan.util.json :as json]
            [ixravan.util.json-conversions :as json-conversions]
            [ixravan.mining-tasks.language-queries :as language-queries]
            [ixravan.skills-inventory.developer-impact :as developer-impact]
            [ixravan.queries.key-personnel-detection :as key-personnel-detection]
            [ixravan.mining-tasks.anonymization :as anonymization]
            [evolutionary-metrics.trends.dates :as dates]
            [clj-time.core :as tc]
            [ixravan.dev-ops.details.defects :as defects]
            [ixravan.code-health.queries :as code-health-queries]))

;; Keeps the real path under `:actual-entity-name` only for the code-health lookup. The anonymized
;; `:module` is what ticket matching and the output use.
(defn- entity-with-metadata [{:keys [entity] :as _commit}]
  {:actual-entity-name entity
   :module (anonymization/file-name entity)
   :programming-language (language-queries/file->programming-language entity)})

(defn- remove-actual-entity-name [modified-file]
  (dissoc modified-file :actual-entity-name))

(defn- author-with-knowledge [author->monthly-contrib commit->file-ownership {:keys [author] :as commit}]
  ;; The misspelled key must match the map returned by `make-author->monthly-contributions-fn`.
  ;; When that returns nil, both month fields are nil and `missing-statistics?` later drops the
  ;; row.
  (let [{:keys [raw-contribution-lenth relative-contribution-length]} (author->monthly-contrib commit)]
    {:author (anonymization/author author)
     :contributing-months raw-contribution-lenth
     :contributing-months-relative-norm relative-contribution-length
     :module-ownership (commit->file-ownership commit)}))

(defn- commit->output [author->monthly-contrib commit->file-ownership {:keys [date ticket-id loc-added] :as commit}]
  (merge (entity-with-metadata commit)
         (author-with-knowledge author->monthly-contrib commit->file-ownership commit)
         {:date date
          :ticket-id ticket-id
          :added-loc loc-added}))

(defn- with-ticket-info [module+ticket-id->ticket-info defect? {:keys [module ticket-id] :as modification}]
  ;; The key uses the anonymized module, as `group-ticket-info-by-composite-key` builds it. No
  ;; match returns nil, which `missing-statistics?` removes.
  (if-let [ticket-info (get module+ticket-id->ticket-info {:module module :ticket-id ticket-id})]
    (-> modification
        (assoc :lead-time-minutes (:cycle-time ticket-info))
        ;; True whenever `defect?` returns any non-nil value for the ticket.
        (assoc :bug-fix (some? (defect? ticket-id))))
    nil))

(defn- group-ticket-info-by-composite-key
  "Build a lookup table so we easily can fetch the details of how a
   specific issue impacted a given file."
  [issues-per-file-stats]
  ;; If several stats share a module and issue, `into {}` keeps the last one.
  (->> issues-per-file-stats
       (map (fn [{:keys [entity-name issue] :as ticket-info}]
              [{:module (anonymization/file-name entity-name)
                :ticket-id issue}
               ticket-info]))
       (into {})))

(defn- make-author->monthly-contributions-fn
  [date-of-first-commit author->first-contrib-date]
  ;; Parses each author's date string once, not per commit.
  (let [author->first-commit (->> author->first-contrib-date
                                  (map (fn [[a string-date]]
                                         [a (dates/string->date string-date)]))
                                  (into {}))]
    (fn [{:keys [author date]}]
      ;; Yields nil when there were no commits (no first date) or the author has no
      ;; first-contribution date.
      (when-let [first-date (and date-of-first-commit (get author->first-commit author))]
        ;; Example: the repository's first commit is 24 months before this commit and the author's
        ;; first is 6 months before. Then raw is 6 and relative is 6/max(6,24)=0.25. The `max` caps
        ;; the ratio at 1.0 if the author's date precedes the repository's.
        (let [as-date (dates/string->date date)
              raw-contribution-lenth (tc/in-months (tc/interval first-date as-date))
              longest-contribution-at-this-time (tc/in-months (tc/interval date-of-first-commit as-date))
              relative-contribution-length (/ raw-contribution-lenth (float (max raw-contribution-lenth longest-contribution-at-this-time 1)))]
          {:raw-contribution-lenth raw-contribution-lenth
           :relative-contribution-length relative-contribution-length})))))

(defn- missing-statistics? [module+ticket]
  ;; Ownership is not checked because its lookup defaults to 0.0.
  (or
   (nil? module+ticket)
   (nil? (:contributing-months module+ticket))
   (nil? (:contributing-months-relative-norm module+ticket))
   (nil? (:code-health module+ticket))))

(defn- make-commit->file-ownership-lookup
  [ownership]
  ;; Keyed by the real path and raw author, as found on commits. A duplicate pair keeps its last
  ;; value.
  (let [author+file->ownership (->> ownership
                                    (map (fn [{:keys [entity author added-ownership]}]
                                           [[entity author]
                                            added-ownership]))
                                    (into {}))]
    (fn [{:keys [entity author]}]
      ;; An author with no ownership record for the file gets 0.0 rather than nil.
      (get author+file->ownership [entity author] 0.0))))

(defn- with-code-health [file->code-health {:keys [actual-entity-name] :as modification}]
  ;; A file absent from the scores gets nil health, so its rows are dropped.
  (assoc modification :code-health (get file->code-health actual-entity-name)))

(defn- first-commit-date [cs]
  ;; Sorts the raw strings, which is chronological only for formats such as yyyy-MM-dd. No commits
  ;; gives nil.
  (if-let [first-date (first (sort (map :date cs)))]
    (dates/string->date first-date)
    nil))

(defn knowledge-with-impact-by-file
  "Returns a vector where each element represents a ticket with its impact on one file.
    - Impact is defined using time-in-development.
    - Knowledge is defined using multiple attributes such as author experience and ownership.
    - In addition, we also track the type of work (bug of feature)."
  [{:keys [commits-mapped-to-tickets
           issues-per-file-stats
           author->first-contrib-date
           defect?
           ownership
           code-health] :as _analysis-data}]
  ;; Each lookup is built once and then shared by every commit.
  (let [date-of-first-commit (first-commit-date commits-mapped-to-tickets)
        module+ticket-id->ticket-info (group-ticket-info-by-composite-key issues-per-file-stats)
        author->monthly-contrib (make-author->monthly-contributions-fn date-of-first-commit author->first-contrib-date)
        commit->file-ownership (make-commit->file-ownership-lookup ownership)
        file->code-health (code-health-queries/scores->health-by-file-lookup code-health)]
    ;; Order matters. `with-code-health` needs `:actual-entity-name`, so it runs before that key is
    ;; removed. Filtering happens before the removal, so dropped rows never need it. The result is
    ;; lazy.
    (->> commits-mapped-to-tickets
         (map (partial commit->output author->monthly-contrib commit->file-ownership))
         (map (partial with-ticket-info module+ticket-id->ticket-info defect?))
         (map (partial with-code-health file->code-health))
         (remove missing-statistics?)
         (map remove-actual-entity-name))))

(defn- mining-conditions-fullfilled?
  [{:keys [feature-flag-data-mining-for-knowledge-impact
           pm-costs-calculate-cycle-time-by-files
           scan-all-code-in-project] :as _project}
   {:keys [analysis-path-fn] :as _context}]
  ;; All three project flags must be truthy and both files must exist. The JSON exists only if
  ;; `persist-issues-with-cycle-time-by-file` received data.
  (and
   feature-flag-data-mining-for-knowledge-impact
   pm-costs-calculate-cycle-time-by-files
   scan-all-code-in-project
   (.exists (io/file (analysis-path-fn paths/pm-resolved-log)))
   (.exists (io/file (analysis-path-fn paths/pm-issues-with-cycle-times-by-file-json)))))

(defn- parse-code-health-scores
  [{:keys [analysis-path-fn] :as _context}]
  ;; Rows come back as keyword-keyed maps with string values.
  (sc/slurp-csv (analysis-path-fn paths/full-scan-code-health-csv)))

(defn mine [project {:keys [analysis-path-fn] :as context}]
  (when (mining-conditions-fullfilled? project context)
    (log/info "Mining knowledge statistics with respect to code health, file level")
    ;; Commit rows keep string dates, which `first-commit-date` and the contribution function
    ;; parse.
    (let [cs (sc/slurp-csv (analysis-path-fn paths/pm-resolved-log))
          issues-per-file-stats (json-conversions/->kebab (json/read (analysis-path-fn paths/pm-issues-with-cycle-times-by-file-json)))
          author->first-contrib-date (developer-impact/contributors->first-contribution-date context)
          defect? (defects/fetch-issue->defect-predicate context)
          ownership (key-personnel-detection/parse-entity-ownership (analysis-path-fn paths/entity-ownership-csv-file-name))
          code-health (parse-code-health-scores context)

          the-impact (knowledge-with-impact-by-file {:commits-mapped-to-tickets cs
                                                     :issues-per-file-stats issues-per-file-stats
                                                     :author->first-contrib-date author->first-contrib-date
                                                     :defect? defect?
                                                     :ownership ownership
                                                     :code-health code-health})]
      ;; Writes the enriched rows, without real paths, as the knowledge-impact CSV.
      (sc/spit-csv (analysis-path-fn paths/pm-knowledge-impact-csv)
                   the-impact))))

(defn persist-issues-with-cycle-time-by-file
  "This API is called during the data mining. Note that we have a feature flag
   around the collection, so we might not get data in which case everyting is a
   no-op. This input data is used in the functions above to summarize the statistics
   once the whole analysis has completed and we have the social metrics too."
  [analysis-path-fn issues-with-cycle-times-by-file]
  ;; With nil or empty input nothing is written, so `mine` later skips because the file is missing.
  (when (seq issues-with-cycle-times-by-file)
    (let [dest (analysis-path-fn paths/pm-issues-with-cycle-times-by-file-json)]
      (log/info "Persisting issues with cycle time by file for " (count issues-with-cycle-times-by-file) " issues + files combinations.")
      ;; Keys are stored in snake case. `mine` converts them back with `->kebab` so `:entity-name`
      ;; and `:issue` match.
      (json/write (json-conversions/->snake issues-with-cycle-times-by-file) dest))))
