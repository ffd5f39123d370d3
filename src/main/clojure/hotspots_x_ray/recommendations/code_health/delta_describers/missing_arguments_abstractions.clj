;; Describes how a module's average function-argument count changed against its threshold, for the
;; missing-arguments-abstractions penalty. The api multimethods receive the thresholds, old code
;; and new code, and change-details reads the mean argument counts from each and settles the change
;; type. description then turns these into one sentence.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.missing-arguments-abstractions
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

(defn description
  [change-type value-before value n-functions threshold]
  ;; case has no default branch, so any change type other than these five throws an
  ;; IllegalArgumentException.
  (case change-type
    "improved"
    ;; For example, values 3.5 and 2.75 with threshold 4 read "decreases from 3.50 to 2.75,
    ;; threshold = 4.00".
    (format  "The average number of function arguments decreases from %.2f to %.2f, threshold = %.2f"
             value-before
             value
             threshold)

    "degraded"
    (format "The average number of function arguments increases from %.2f to %.2f, threshold = %.2f"
            value-before
            value
            threshold)

    "unchanged"
    (format "The average number of function arguments in this module is %.2f across %d functions. The average arguments threshold is %.2f" value n-functions threshold)

    "introduced"
    (format "The average number of function arguments in this module is %.2f across %d functions. The average arguments threshold is %.2f" value n-functions threshold)
    
    "fixed"
    "The average number of function arguments is no longer above the threshold"))

(defn change-details
  [{threshold :mean-fn-args :as _ths}
   {{value-before :mean-args} :fn-args :as _old-code}
   {{value :mean-args} :fn-args :keys [n-functions] :as _new-code}
   change-type]
  ;; "introduced" and "fixed" are kept as given. Any other type is recomputed from the before and
  ;; after averages.
  (let [change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))
        value-before-f (when-not (nil? value-before)
                         (float value-before))
        value-f (when-not (nil? value)
                  (float value))
        threshold-f (when-not (nil? threshold)
                      (float threshold))]
    [(m/assoc-some
      {:description (description change-type
                                 value-before-f
                                 value-f
                                 n-functions
                                 threshold-f)
       :change-type change-type}
      :value-before value-before
      :value value)]))

(defmethod api/change-details p/missing-arguments-abstractions
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

(defmethod api/threshold p/missing-arguments-abstractions
  [{:keys [ths]} _category]
  ;; The threshold comes from the same :mean-fn-args key that change-details uses.
  (:mean-fn-args ths))
