;; Queries on code health scores. A score of 0 or a missing score means that no code health was
;; computed for the file.
(ns ixravan.code-health.queries
  (:require [ixravan.analysis.paths :as paths]
            [ixravan.biomarkers.code-markers-analysis :as code-markers-analysis]
            [ixravan.code-health.format :as code-health-format]
            [ixravan.code-health.persisted-code-health-details :as code-health-details]
            [ixravan.util.json :as json]
            [semantic-csv.core :as sc]))

(defn valid-score? [score]
  (and (number? score)
       (pos? score)))

;; Rows of the full-scan code health CSV (string values) to a lookup from file name to its
;; current score; an empty score reads as nil.
(defn scores->health-by-file-lookup [scores]
  (into {}
        (map (fn [{:keys [name now]}] [name (parse-double (str now))]))
        scores))

(defn- ->value [v]
  (or (parse-long v) (parse-double v) (not-empty v)))

;; Rows of the full-scan code health CSV with every value except the file name read as a number:
;; "8.2" gives 8.2 and "0" gives 0, the no-score sentinel; an empty value gives nil.
(defn full-scan->all-values-converted [rows]
  (map (fn [row]
         (into {} (map (fn [[k v]] [k (if (= :name k) v (->value v))])) row))
       rows))

(defn- markers-in [analysis-path-fn]
  (:markers (json/read-when-exists (analysis-path-fn paths/code-bio-marker-details-json))))

;; A lookup from a file name to its code health details: the persisted details of the file when the
;; analysis has them, else the file's entry in the biomarker details of older analyses.
(defn make-code-health-details-lookup [{:keys [analysis-path analysis-path-fn] :as context}]
  (if (code-health-details/has-persisted-code-health-details? context)
    (partial code-health-details/code-health-details-for analysis-path)
    (into {} (map (juxt :name identity)) (markers-in analysis-path-fn))))

;; The full-scan CSV rows of the given files.
(defn code-health-scores-matching [analysis-path-fn file-names]
  (filter (comp (set file-names) :name)
          (sc/slurp-csv (analysis-path-fn paths/full-scan-code-health-csv))))

;; The biomarker details of the given files, in the versioned JSON result format.
(defn detailed-code-healt-scores-matching [analysis-path-fn file-names]
  (code-health-format/into-json-result-format
   (filterv (comp (set file-names) :name) (markers-in analysis-path-fn))))

;; The code health scores of the system's hotspots, as rows of the scores CSV.
(defn system-level-hotspots-code-health-scores [analysis-path-fn]
  (map (partial code-markers-analysis/as-csv-format (constantly true) (constantly false))
       (markers-in analysis-path-fn)))
