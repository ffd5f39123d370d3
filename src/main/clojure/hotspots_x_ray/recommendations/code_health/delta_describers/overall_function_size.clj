;; Builds the code-health delta entry for median function size. The two api multimethods dispatch
;; on the overall-function-size penalty and unpack the thresholds, old code and new code maps.
;; change-details settles the change type, then formats a description that returns a one-element
;; vector of a map.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.overall-function-size
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

;; Describe the changes in overall function size

(defn description
  [change-type value-before value threshold]
  ;; case has no default clause, so any other change type throws an IllegalArgumentException.
  (case change-type
    "improved"
    (format "The median function size decrease from %.1f to %.1f LOC, threshold = %.1f"
            value-before value threshold)
    
    "degraded"
    (format "The median function size increase from %.1f to %.1f LOC, threshold = %.1f"
            value-before value threshold)

    "unchanged"
    (format "The median function size in this module is %.1f LOC, threshold = %.1f"
            value threshold)

    "introduced"
    (format "The median function size in this module is %.1f LOC, threshold = %.1f"
            value threshold)

    "fixed"
    "The median function size in this module is no longer above the threshold"))

;; All three maps are read under the same :median-fn-loc key, and assoc-some omits :value-before or
;; :value when it is nil.
(defn change-details
  [{threshold :median-fn-loc :as _ths}
   {value-before :median-fn-loc :as _old-code}
   {value :median-fn-loc :as _new-code}
   change-type]
  ;; Only "introduced" and "fixed" are kept from the caller; any other type is recomputed from the
  ;; before and after medians.
  (let [change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some {:description (description change-type value-before value threshold)
                    :change-type change-type}
                   :value-before value-before
                   :value value)]))

(defmethod api/change-details p/overall-function-size
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

;; The reported threshold is the same :median-fn-loc value used in the description.
(defmethod api/threshold p/overall-function-size
  [{:keys [ths]} _category]
  (:median-fn-loc ths))
