;; Answers questions about the files marked as critical code in one stored analysis. Each function
;; looks up the analysis by id and takes its root directory, then builds a context whose
;; :analysis-path-fn resolves paths under that directory. The context is used to read the
;; critical-code markings. One function checks whether any markings exist, one returns code health
;; scores for critical files as CSV text, and one returns biomarker recommendations from their
;; detailed scores.
(ns lorvanor.features.critical-code.critical-code-feature
  (:require [ixravan.code-health.queries :as code-health-queries]
            [ixravan.note-watch.goal-queries :as goal-queries]
            [lorvanor.features.analysis.analysis-feature :as analysis]
            [ixravan.analysis.analysis-context-builder :as analysis-context-builder]
            [lorvanor.features.biomarkers.biomarkers-feature :as biomarkers]
            [ixravan.analysis.paths :as paths]
            [semantic-csv.core :as sc]))

(defn critical-code-defined? [db-spec project-id analysis-id]
  (let [{root-directory :dir} (analysis/get-analysis-by-id db-spec project-id analysis-id)
        context {:analysis-path-fn (partial paths/make-analysis-path-to root-directory)}]
    ;; not-empty gives nil when nothing is marked, so callers get nil rather than false.
    (not-empty (goal-queries/code-marked-as-critical context))))

(defn critical-code-for [db-spec project-id analysis-id]
  (let [{root-directory :dir} (analysis/get-analysis-by-id db-spec project-id analysis-id)
        context {:analysis-path-fn (partial paths/make-analysis-path-to root-directory)}
        critical-files (set (goal-queries/code-marked-as-critical context))]
    (with-out-str
      ;; Every row gets :presentable "1"; with-out-str captures what spit-csv writes to *out* and
      ;; returns it as one string.
      (sc/spit-csv *out* (map #(assoc % :presentable "1") (code-health-queries/code-health-scores-matching (:analysis-path-fn context) critical-files))))))

(defn critical-code-details-for [db-spec project-id analysis-id]
  (let [{root-directory :dir} (analysis/get-analysis-by-id db-spec project-id analysis-id)
        context (analysis-context-builder/build-context-for-existing-analysis (partial paths/make-analysis-path-to root-directory))
        critical-files (set (goal-queries/code-marked-as-critical context))]
    (biomarkers/recommendations-for-architectural-component context 
     (code-health-queries/detailed-code-healt-scores-matching (:analysis-path-fn context) critical-files))))
