;; Describes how the lines of data declarations in a module changed between old and new code, and
;; reports the threshold for the declarations-in-single-file penalty. The api multimethods read the
;; `:ths` map and both code versions from their context map and hand them to `change-details`,
;; which counts the declarations in each version.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.declarations-in-single-file
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [medley.core :as m]))

(defn description
  [change-type value-before value threshold]
  ;; `case` has no default branch, so any other change type throws. "fixed" ignores all the
  ;; numbers.
  (case change-type
    "improved" (format
                 "The lines of data declarations decreases from %d to %d, threshold = %d"
                 value-before value threshold)
    "degraded" (format
                 "The lines of data declarations increases from %d to %d, threshold = %d"
                 value-before value threshold)
    "unchanged" (format "This module has %d lines of data declarations, threshold = %d"
                        value threshold)
    "introduced" (format "This module has %d lines of data declarations, threshold = %d"
                         value threshold)
    "fixed" "The lines of data declarations in this module is no longer above the threshold"))

(defn change-details
  [{threshold :large-data-declarations-delta-loc :as _ths}
   old-code new-code change-type]
  (let [value-before (rules/lines-of-data-declarations-in old-code)
        value (rules/lines-of-data-declarations-in new-code)
        change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some {:description (description change-type value-before value threshold)
                    :change-type change-type}
       :value-before value-before :value value)]))

(defmethod api/change-details p/declarations-in-single-file
  [{ths :ths, old-code :old-code, new-code :new-code} _category change-type]
  (change-details ths old-code new-code change-type))

;; Reads the same threshold key that `change-details` puts in its description.
(defmethod api/threshold p/declarations-in-single-file
  [{:keys [ths]} _category]
  (:large-data-declarations-delta-loc ths))
