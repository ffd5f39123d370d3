;; Summarises cycle times per file, architectural component and author as JSON during mining, then
;; joins those figures with code health and defect counts into CSV results. The persist functions
;; run first: they turn each entity's cycle-time segments into issue counts, totals, max, mean and
;; standard deviation, and write snake_case JSON. Later, `mine` reads that JSON back as kebab-case
;; and looks up each entity's current health and defect count from CSVs written elsewhere in the
;; analysis. It writes one CSV row per entity. At file level, file names are replaced by the
;; programming language before writing.
(ns ixravan.mining-tasks.cycle-time-and-code-health-relationship
  (:require [ixravan.analysis.paths :as paths]
            [clojure.java.io :as io]
            [ixravan.util.json :as json]
            [ixravan.mining.cleaning :as mining]
            [taoensso.timbre :as log]
            [ixravan.util.json-conversions :as json-conversions]
            [ixravan.stats.math :as stats]
            [ixravan.mining-tasks.language-queries :as language-queries]
            [semantic-csv.core :as sc]))

(defn- the-stats-we-want [cts locs-added]
  ;; Zero cycle times are dropped before any statistic is computed, but lines added are summed over
  ;; every segment. For example, cts [0 60 480] gives issues 2, total 540, max 480.
  (let [valid-cts (remove (partial = 0) cts)
        stats-map (stats/stats-for valid-cts)
        mean (:mean stats-map)
        sd (:sd stats-map)
        issues (count valid-cts)
        total (reduce + valid-cts)
        max (mining/safe-max valid-cts)]
    {:issues issues
     :loc-added (reduce + locs-added)
     :total total
     :max max
     :mean mean
     :sd sd}))

(defn- stats-for-specific-aspect [specific-aspect-kwd cycle-time-by-file]
  ;; Each [key segments] pair becomes one map with the key stored under the given keyword and the
  ;; segment figures under :statistics.
  (mapv (fn [[specific-aspect cycle-time-segments]]
          {specific-aspect-kwd specific-aspect
           :statistics (the-stats-we-want (map :cycle-time cycle-time-segments)
                                          (map :loc-added cycle-time-segments))})
        cycle-time-by-file))

(defn- stats-for-entities [cycle-time-by-file]
  (stats-for-specific-aspect :entity-name cycle-time-by-file))

(defn- stats-for-authors [cycle-time-by-file]
  ;; Segments from all entities are pooled and regrouped by author, so an author's figures cover
  ;; every entity they touched. For the docstring's example, x gets [480 960] and y gets [60].
  (->> (group-by :author (mapcat second cycle-time-by-file))
       (stats-for-specific-aspect :author)))

(defn- stats-for-teams [cycle-time-by-file]
  nil)

(defn cycle-times->statistics [cycle-time-by-entity]
  {:entities (stats-for-entities cycle-time-by-entity)
   :authors (stats-for-authors cycle-time-by-entity)})

(defn- persist
  [cycle-time-by-entity dest]
  ;; Empty or nil input writes no file, so the later existence checks in `mine` skip that level.
  (when (seq cycle-time-by-entity)
    (let [cycle-time-stats (cycle-times->statistics cycle-time-by-entity)]
      ;; Keys are written in snake_case; `cycle-times-by-entity-from` converts them back with
      ;; ->kebab, so both sides must use these converters.
      (json/write (json-conversions/->snake cycle-time-stats)
                  dest
                  {:pretty true}))))

(defn persist-cycle-time-by-file
  "This API is called during the data ming. If :cycle-time-by-file exists (mining flag enabled), then
   we expect the following data format as input:
    {\"a.c\" [{:author \"y\", :cycle-time 60} {:author \"x\", :cycle-time 480}]
     \"b.c\" [{:author \"x\", :cycle-time 960}]}
   From here, we create a JSON doc with all interesting cycle time properties. This JSON document is
   consumed during the actual relationship mining -- see separate API below."
  [analysis-path-fn cycle-time-by-file]
  (let [dest     (analysis-path-fn paths/pm-cycle-times-by-file-statistics-json)]
    (log/info "Persisting detailed cycle times by file for " (count cycle-time-by-file) " files.")
    (persist cycle-time-by-file dest)))

(defn persist-cycle-time-by-architectural-component
  "This API is called during the data ming. Same format as the by file statistics, but the entities are
   architectural components."
  [analysis-path-fn cycle-time-by-arch-components]
  (let [dest     (analysis-path-fn paths/pm-cycle-times-by-arch-component-statistics-json)]
    (log/info "Persisting detailed cycle times by file for " (count cycle-time-by-arch-components) " files.")
    (persist cycle-time-by-arch-components dest)))

;;; Mining

(defn- cycle-times-by-entity-from [result-file]
  ;; Only the :entities part is read back; each element carries :entity-name and :statistics.
  (:entities (json-conversions/->kebab (json/read result-file))))

(defn- cycle-times-by-file-from [{:keys [analysis-path-fn] :as _context}]
  (cycle-times-by-entity-from (analysis-path-fn paths/pm-cycle-times-by-file-statistics-json)))

(defn- cycle-times-by-arch-component-from [{:keys [analysis-path-fn] :as _context}]
  (cycle-times-by-entity-from (analysis-path-fn paths/pm-cycle-times-by-arch-component-statistics-json)))

(defn- code-health-now-by-file-from [{:keys [analysis-path-fn] :as _context}]
  ;; Builds a lookup from file name to its current health and lines of code, taken from the name,
  ;; now and loc-now columns.
  (->> (sc/slurp-csv (analysis-path-fn paths/full-scan-code-health-csv))
       (map (fn [{:keys [name now loc-now]}]
              [name {:now now :loc loc-now}]))
       (into {})))

(defn- code-health-now-by-arch-component-from
  "Note: for arch components we use the Hotspot Code Health. Average health would be interesting too."
  [{:keys [analysis-path-fn] :as _context}]
  (let [p (analysis-path-fn paths/system-hotspots-health-csv)]
    ;; A missing hotspot CSV gives an empty lookup, which leaves code health nil for every
    ;; component. Components have no size column, so :loc is fixed at 0.
    (if (.exists (io/file p))
      (->> (sc/slurp-csv p)
           (map (fn [{:keys [name current]}]
                  [name {:now current :loc 0}]))
           (into {}))
      {})))

(defn- combine-with-code-health [cycle-times entity->defects code-health-lookup]
  ;; Entities missing from the health lookup get nil health and loc, and those missing from the
  ;; defect map get 0. The statistics map is merged in flat, so each figure becomes its own CSV
  ;; column.
  (map (fn [{:keys [entity-name statistics]}]
         (let [{:keys [now loc]} (get code-health-lookup entity-name)]
           (merge {:entity-name entity-name
                   :code-health-now now
                   :loc-now loc
                   :total-defects (get entity->defects entity-name 0)}
                  statistics)))
       cycle-times))

(defn- defects-by-file-from [{:keys [analysis-path-fn] :as _context}]
  (->> (sc/slurp-csv (analysis-path-fn paths/defects-by-file-csv))
       ;; Maps each file to the value of its matches column.
       (map (juxt :entity :matches))
       (into {})))

(defn- defects-by-arch-component-from [{:keys [analysis-path-fn] :as _context}]
  (->> (sc/slurp-csv (analysis-path-fn paths/system-hotspots-health-csv))
       (map (juxt :name :defects))
       (into {})))

(defn- file-names->prog-languages
  "When collecting cycle time/health data, it's important to the customers that the
   data is anonymous and cannot be traced back to them.
   This is also important to us since it lowers the risk from an info sec perspective.
   Resolve this by including the programming language name rather than the pure file name."
  [combined]
  ;; Each row keeps its figures but swaps the file name for the language derived from it.
  (map (fn [c]
         (-> c
             (assoc :language (language-queries/file->programming-language (:entity-name c)))
             (dissoc :entity-name)))
       combined))

(defn- mine-file-level
  [{:keys [analysis-path-fn] :as context}]
  ;; All three sources must describe the same file names, since rows are joined on :entity-name.
  (let [cycle-time-stats (cycle-times-by-file-from context)
        code-health-now (code-health-now-by-file-from context)
        entity->defects (defects-by-file-from context)

        combined (combine-with-code-health cycle-time-stats entity->defects code-health-now)
        anonymous-results (file-names->prog-languages combined)]
    (sc/spit-csv (analysis-path-fn paths/pm-cycle-time-file-health-stats-csv)
                 anonymous-results)))

(defn- mine-arch-component-level
  [{:keys [analysis-path-fn] :as context}]
  (let [cycle-time-stats (cycle-times-by-arch-component-from context)
        code-health-now (code-health-now-by-arch-component-from context)
        entity->defects (defects-by-arch-component-from context)

        combined (combine-with-code-health cycle-time-stats entity->defects code-health-now)]
    (sc/spit-csv (analysis-path-fn paths/pm-cycle-time-architectural-health-stats-csv)
                 combined)))

(defn- mining-conditions-fullfilled? [{:keys [pm-costs-calculate-cycle-time-by-files scan-all-code-in-project] :as _project}
                                      {:keys [analysis-path-fn] :as _context}]
  ;; Both project flags must be set and the file-level statistics JSON must exist; otherwise
  ;; nothing is mined.
  (and pm-costs-calculate-cycle-time-by-files
       scan-all-code-in-project
       (.exists (io/file (analysis-path-fn paths/pm-cycle-times-by-file-statistics-json)))))

(defn- can-mine-arch-components? [{:keys [analysis-path-fn] :as _context}]
  ;; Both the health lookup and the defect lookup read the hotspot CSV, so this check guards both
  ;; of them.
  (and (.exists (io/file (analysis-path-fn paths/pm-cycle-times-by-arch-component-statistics-json)))
       (.exists (io/file (analysis-path-fn paths/system-hotspots-health-csv)))))

(defn mine
  [project context]
  ;; File level always runs first once the conditions hold. The component level runs only when its
  ;; own inputs exist, and the result is nil when nothing is mined.
  (when (mining-conditions-fullfilled? project context)
    (log/info "Mining cycle times for code health, file level")
    (mine-file-level context)

    (when (can-mine-arch-components? context)
      (log/info "Mining cycle times for code health, arch level")
      (mine-arch-component-level context))))
