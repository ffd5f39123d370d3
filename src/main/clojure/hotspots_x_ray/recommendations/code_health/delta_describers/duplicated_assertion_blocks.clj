;; Describes how the number of test functions with duplicated assertion blocks changes between old
;; and new code, for the duplicated-assertion-blocks penalty type. Both counts come from each
;; version's :assertions map, and a single finding lists the offending tests of the new code.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.duplicated-assertion-blocks
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

;; case has no default, so any other change-type throws.
(defn description [change-type value-before value]
  (case change-type
    "improved" (format "The number of tests with duplicated assertion blocks decreases from %d to %d"
                       value-before value)
    "degraded" (format "The number of tests with duplicated assertion blocks increases from %d to %d"
                       value-before value)
    "unchanged" (format "The test suite contains %d tests with duplicated assertion blocks" value)
    "introduced" (format "The test suite contains %d tests with duplicated assertion blocks" value)
    "fixed" "The test suite no longer contains duplicated assertion blocks"))

;; nil when the code has no list of such tests, so assoc-some leaves the value out.
(defn- n-fns-with-duplicated-assertions [code]
  (some-> code :assertions :fns-with-duplicated-assertions count))

(defn change-details [old-code new-code change-type]
  ;; "introduced" and "fixed" are kept as given, and any other type is recomputed from the two
  ;; counts.
  (let [value-before (n-fns-with-duplicated-assertions old-code)
        value (n-fns-with-duplicated-assertions new-code)
        change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some
      {:description (description change-type value-before value)
       :change-type change-type
       :locations (mapv #(c/->location nil %)
                        (get-in new-code [:assertions :fns-with-duplicated-assertions]))}
      :value-before value-before
      :value value)]))

(defmethod api/change-details p/duplicated-assertion-blocks
  [{:keys [old-code new-code]} _category change-type]
  (change-details old-code new-code change-type))
