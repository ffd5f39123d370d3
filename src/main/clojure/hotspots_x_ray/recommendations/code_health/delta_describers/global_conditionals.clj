;; Describes how the cyclomatic complexity of top-level code outside functions changed between two
;; versions, for the global-conditionals penalty category. The two defmethods hook this category
;; into the api multimethods, passing the threshold map and the old and new code maps. Each of
;; these maps is read only for its :main-body-cc key.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.global-conditionals
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

(defn description [change-type value-before value threshold]
  ;; No default branch, so an unlisted change type throws. %d needs integer arguments.
  (case change-type
    "improved" (format "The global code outside of functions decreases in cyclomatic complexity from %d to %d, threshold = %d" value-before value threshold)
    "degraded" (format "The global code outside of functions increases in cyclomatic complexity from %d to %d, threshold = %d" value-before value threshold)
    "unchanged" (format "There's global code outside of functions with a cyclomatic complexity of %d, threshold = %d" value threshold)
    "introduced" (format "There's global code outside of functions with a cyclomatic complexity of %d, threshold = %d" value threshold)
    "fixed" "The cyclomatic complexity in global code outside of functions is no longer above the threshold"))

(defn change-details [{threshold :main-body-cc :as _ths}
                      {value-before :main-body-cc :as _old-code}
                      {value :main-body-cc :as _new-code} change-type]
  ;; "introduced" and "fixed" pass through unchanged; any other type is recomputed from the before
  ;; and after values.
  (let [change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some {:description (description change-type value-before value threshold)
                    :change-type change-type}
                   :value-before value-before :value value)]))

(defmethod api/change-details p/global-conditionals
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

;; The threshold here is the same :main-body-cc value that change-details reports.
(defmethod api/threshold p/global-conditionals
  [{:keys [ths]} _category]
  (:main-body-cc ths))
