;; Reads a biomarker trend CSV into maps with typed columns, and wraps results in a versioned map
;; for JSON output. The filtered parser builds on the full parser and keeps only the candidate
;; rows.
(ns ixravan.code-health.format
  (:require [semantic-csv.core :as sc]))

(def ^:const architectural-biomarkers-folder "archbiomarkers")

(def code-health-detailed-format-version 1)

(defn into-json-result-format [result]
  {:version code-health-detailed-format-version
   :markers result})

(defn parse-all-biomarker-scores-from [trend-file]
  ;; Columns not listed here keep their string values from slurp-csv.
  (sc/cast-with {:calculated sc/->boolean
                 :score sc/->int
                 :high-resolution-score sc/->double
                 :last-month-high-resolution-score sc/->double
                 :last-year-high-resolution-score sc/->double
                 :last-year sc/->int
                 :last-month sc/->int
                 :candidatescore sc/->int
                 :lines-in-file sc/->int}
                (sc/slurp-csv trend-file)))

;; Keeps only calculated rows that are marked as candidates.
(defn parse-biomarkers-from [trend-file]
  ;; Compares against the integer 1, so this relies on the ->int cast of :candidatescore.
  (filter (comp (partial = 1) :candidatescore)
          (filter :calculated
                  (parse-all-biomarker-scores-from trend-file))))
