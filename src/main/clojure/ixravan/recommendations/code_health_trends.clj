;; Turns a full-scan code health CSV into trend findings per file: monthly and yearly degradations,
;; monthly improvements, and predicted degradations, each sorted by strength. Files that have a
;; goal are dropped from the declining lists but not from improvements, and names already reported
;; in a stronger category are removed from the weaker ones. The findings are written as a JSON
;; summary plus a CSV and a detailed JSON per category. Those files use presentation rows and
;; review details looked up by file name from the same CSV.
(ns ixravan.recommendations.code-health-trends
  (:require [clojure.java.io :as io]
            [clojure.set :as set]
            [ixravan.analysis.paths :as paths]
            [ixravan.code-health.format :as code-health-format]
            [ixravan.code-health.queries :as health]
            [ixravan.note-watch.goal-queries :as goal-queries]
            [ixravan.recommendations.degradation-detector :as detector]
            [ixravan.util.json :as json]
            [evolutionary-metrics.analysis.math :as m]
            [semantic-csv.core :as sc]))

;; Strength is the score at the sample period minus the current score, floored to two decimals; for
;; example, last-month 9.5 and now 8.2 gives 1.3. A decline is positive and an improvement is
;; negative.
(defn- degradation-points [sample-period {:keys [name now] :as health-trend}]
  {:name name
   :strength (m/floor-with-precision 2 (- (get health-trend sample-period) now))})

(defn- descending-by-strength [hotspots]
  ;; Strongest first. Every finding needs a numeric :strength, because > cannot compare nil.
  (sort-by :strength >
           hotspots))

(defn- monthly-degradations [project hotspots]
  (descending-by-strength
   (map (partial degradation-points :last-month)
        (filter (partial detector/degrades-from project :last-month)
                hotspots))))

(defn- monthly-improvements [hotspots]
  (descending-by-strength
   ;; An improvement yields a negative strength (7.0 -> 7.66 gives about -0.66), so it is made
   ;; positive to sort and report it like a degradation.
   (map (fn [{:keys [strength] :as h}] (assoc h :strength (Math/abs (double strength))))
        (map (partial degradation-points :last-month)
             (filter (partial detector/improves-from :last-month)
                     hotspots)))))

(defn- predict-future-degradations [hotspots]
  (descending-by-strength
   (map (partial degradation-points :last-month)
        (filter (partial detector/degrading-trend-detected-for :last-month)
                hotspots))))

(defn- fractal-improvement-over-past-month?
  "ENTERPRISE-1231: the algorithms only considers fractional deltas (the exception is
   the predictions). This means that a recent improvement from 7.0 -> 7.66 isn't considered
   a real change. This isn't what the user expects, so deal with it here."
  [{:keys [now last-month]}]
  ;; A file without both scores never counts as improved, so it stays a yearly candidate.
  (when (and now last-month)
    (pos? (- now last-month))))

(defn- yearly-degradations
  "Monthly problems takes precedence over yearly, hence we
   filter out already reported hotspots to avoid duplicating
   our recommendations."
  [project hotspots]
  (descending-by-strength
   (map (partial degradation-points :last-year)
        ;; Drops files whose score rose since last month even though they declined over the year.
        (remove fractal-improvement-over-past-month?
                (filter (partial detector/degrades-from project :last-year)
                        hotspots)))))

(defn- names-of [findings] (set (map :name findings)))

(defn- remove-hotspots-with-goals
  "Rule: if we already have a goal, then the hotspot is filtered away since the
  goal supervision deals with any degradations."
  [known-goals all-files]
  ;; The goal names become a set used as a predicate on each file's :name.
  (let [has-goal? (set known-goals)]
    (remove (comp has-goal? :name)
            all-files)))

(defn feedback-for-parsed
  [project {:keys [known-goals all-files]}]
  ;; Only the declining categories use the goal-filtered files. Improvements are computed from all
  ;; files.
  (let [alert-candidates (remove-hotspots-with-goals known-goals all-files)

        monthly-problems (monthly-degradations project alert-candidates)
        yearly-problems (yearly-degradations project alert-candidates)

        monthly-improvements (monthly-improvements all-files)

        predicted-degradations (predict-future-degradations alert-candidates)
        ->reported? (fn [p]
                      ;; Merges the name sets of every given finding list into one set, so a name
                      ;; found in any of them counts as already reported.
                      (let [reported-names (apply set/union (map names-of p))]
                        (fn [{:keys [name]}]
                          ;; Returns the name itself (truthy) when it is reported, otherwise nil.
                          (reported-names name))))]

    {:code-health-degradations 
     {:monthly monthly-problems
      :improvements monthly-improvements
      :predictions (remove (->reported? [monthly-problems
                                         monthly-improvements
                                         yearly-problems])
                           predicted-degradations)
      :yearly (remove (->reported? [monthly-problems
                                    monthly-improvements])
                      yearly-problems)}}))

;; Returns nil when the full-scan CSV is missing. Downstream, nil behaves like an empty file list.
(defn read-files-with-code-health-from [{:keys [analysis-path-fn] :as _context}]
  (when (.exists (io/file (analysis-path-fn paths/full-scan-code-health-csv)))
    ;; Renames the CSV's :month and :year columns to the keys the detector and degradation-points
    ;; read.
    (map #(set/rename-keys % {:month :last-month
                              :year :last-year})
         (health/full-scan->all-values-converted
          ;; Lazy, and it reads the file again on each call; write-feedback-and-predictions-to-file
          ;; calls it twice.
          (sc/slurp-csv (analysis-path-fn paths/full-scan-code-health-csv))))))

(defn feedback-for
  "Tricky: goals work like an ACK on a declining trend. As such we need to exclude declining hotspots that
   have a goal. Otherwise there's no way of getting rid of them.
   Improvements on the other hand should always be reported."
  [project context]
  ;; Goal names are matched against each file's :name, so both must use the same path form.
  (let [all-files (read-files-with-code-health-from context)
        known-goals (goal-queries/files-with-goals-in context)]
    (feedback-for-parsed project {:all-files all-files
                                  :known-goals known-goals})))

(defn- names-of-degradations-in [{:keys [code-health-degradations]}]
  ;; Monthly and yearly names are disjoint, because yearly already excludes monthly names.
  (set/union (names-of (:monthly code-health-degradations))
             (names-of (:yearly code-health-degradations))))

(defn- names-of-predictions-in [{:keys [code-health-degradations]}]
  (names-of (:predictions code-health-degradations)))

(defn- names-of-improvements-in [{:keys [code-health-degradations]}]
  (names-of (:improvements code-health-degradations)))

(defn- results->lookupable-strength-by-hotspot [{:keys [monthly yearly]}]
  ;; Only monthly and yearly strengths are indexed. Predictions were removed wherever they matched
  ;; those names, so prediction rows fall back to strength 0 below.
  (into {} (map (juxt :name :strength)
                (concat monthly yearly))))

(defn- add-strength-to [spot-name->strength {:keys [name] :as spot}]
  ;; Defaults to 0 when the name has no monthly or yearly strength.
  (assoc spot :strength (get spot-name->strength name 0)))

(defn- presentable-code-health-trends [{:keys [files->presentable-format-lookup] :as _context} degradations {:keys [code-health-degradations]}]
  (descending-by-strength
   (map (partial add-strength-to (results->lookupable-strength-by-hotspot code-health-degradations))
        ;; The lookup turns names into legacy-format rows. A name absent from the CSV maps to nil.
        (files->presentable-format-lookup degradations))))

(defn descending-by-high-resolution-score [hotspots]
  (sort-by :high-resolution-score >
           hotspots))

(defn- review-details-from [{:keys [code-health-details-lookup] :as _context} file-names]
  ;; Collects one detail entry per name, in the set's order, before formatting them for JSON.
  (code-health-format/into-json-result-format
   (mapv code-health-details-lookup file-names)))

(defn- persist-degradations [{:keys [analysis-path-fn] :as context} {:keys [code-health-csv-file-name
                                                                             code-health-detailed-json-file-name]
                                                                      :as _result-destinations} results]
  ;; The degradation CSV and JSON cover the monthly and yearly names together.
  (let [degradations (names-of-degradations-in results)]
    ;; The destination keys are resolved to full paths through analysis-path-fn.
    (sc/spit-csv (analysis-path-fn code-health-csv-file-name)
                 (presentable-code-health-trends context degradations results))
    (json/write
     (review-details-from context degradations)
     (analysis-path-fn code-health-detailed-json-file-name))))

(defn- persist-predicitons [{:keys [analysis-path-fn] :as context} {:keys [code-health-predictions-hotspots-csv
                                                                            code-health-predictions-hotspots-json]
                                                                     :as _result-destinations} results]
  ;; Same steps as persist-degradations, but only over the prediction names.
  (let [predictions (names-of-predictions-in results)]
    (sc/spit-csv (analysis-path-fn code-health-predictions-hotspots-csv)
                 (presentable-code-health-trends context predictions results))
    (json/write
     (review-details-from context predictions)
     (analysis-path-fn code-health-predictions-hotspots-json))))

(defn- persist-improvements [{:keys [analysis-path-fn] :as context} {:keys [code-health-improvements-csv
                                                                            code-health-improvements-json]
                                                                     :as _result-destinations} results]
  ;; Same steps again for the improvement names, using their own destination keys.
  (let [improvements (names-of-improvements-in results)]
    (sc/spit-csv (analysis-path-fn code-health-improvements-csv)
                 (presentable-code-health-trends context improvements results))
    (json/write
     (review-details-from context improvements)
     (analysis-path-fn code-health-improvements-json))))

(defn- persist-summary [{:keys [analysis-path-fn] :as _context} {:keys [dest-file-name] :as _result-destinations} results]
  ;; Writes the whole findings map, with all four categories, as one JSON file.
  (json/write results (analysis-path-fn dest-file-name)))

(defn full-score->legacy-presentation-format 
  "The formats are inconsistent and we have multiple names for the 
   same data fields. Encapsulate those differences here."
  [{:keys [now rounded-score last-month last-year loc-now]
    :as a-full-scan-file}]
  ;; Copies the full-scan fields under the legacy column names, and sets the three flag columns to
  ;; 1 for every row.
  (-> a-full-scan-file
      (assoc :last-month-high-resolution-score last-month)
      (assoc :last-year-high-resolution-score last-year)
      (assoc :high-resolution-score now)
      (assoc :score rounded-score)
      (assoc :lines-in-file loc-now)
      (assoc :calculated 1)
      (assoc :presentable 1)
      (assoc :candidatescore 1)))

(defn- make-files->presentable-format-lookup [context]
  ;; Indexes legacy rows by file name, so each lookup is one map access.
  (let [lookup (into {}
                     (map (fn [{:keys [name] :as a-file}]
                            [name a-file])
                          (map full-score->legacy-presentation-format
                               (read-files-with-code-health-from context))))]
    ;; Returns a lazy sequence with one row, or nil, per requested name, in the order given.
    (fn [the-files]
      (map lookup the-files))))

(defn write-feedback-and-predictions-to-file [project context result-destinations]
  ;; The findings are computed from the unaugmented context. The two lookups are then added,
  ;; because every persist step except the summary needs them.
  (let [results (feedback-for project context)
        context (assoc context
                       :code-health-details-lookup (health/make-code-health-details-lookup context)
                       :files->presentable-format-lookup (make-files->presentable-format-lookup context))]
    ;; Each step writes its own destination, and the findings map is returned after all four are
    ;; written.
    (persist-summary context result-destinations results)
    (persist-degradations context result-destinations results)
    (persist-predicitons context result-destinations results)
    (persist-improvements context result-destinations results)
    results))

(defn has-improvement-scores? 
  "Added in a later analysis version and might not exist for older analysis results.
   Used as a feature toggle in the backend."
  [analysis-path-fn]
  ;; True only when the improvements CSV exists under the analysis path.
  (.exists (io/as-file (analysis-path-fn paths/code-health-improvements-csv))))
