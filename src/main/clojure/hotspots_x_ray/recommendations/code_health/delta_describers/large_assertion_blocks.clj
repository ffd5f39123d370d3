;; Describes how the number of large assertion blocks in a test suite changed between old and new
;; code, for the large-assertion-blocks penalty type. The two multimethods route to change-details,
;; which reads both counts from each version's :assertions map and builds a single finding.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.large-assertion-blocks
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

(defn description [change-type value-before value block-size-threshold n-blocks-threshold]
  ;; case has no default, so any other change-type throws; block-size-threshold appears only in
  ;; the unchanged and introduced texts.
  (case change-type
    "improved" (format "The number of large assertion blocks decreases from %d to %d, threshold = %d"
                       value-before value n-blocks-threshold)
    "degraded" (format "The number of large assertion blocks increases from %d to %d, threshold = %d"
                       value-before value n-blocks-threshold)
    "unchanged" (format "The test suite contains %d assertion blocks with at least %d assertions, threshold = %d"
                        value block-size-threshold n-blocks-threshold)
    "introduced" (format "The test suite contains %d assertion blocks with at least %d assertions, threshold = %d"
                         value block-size-threshold n-blocks-threshold)
    "fixed" "The test suite no longer contains large assertion blocks that exceed the threshold"))

;; Returns a one-element vector; assoc-some adds :value-before and :value only when they are
;; non-nil.
(defn change-details [{block-size-threshold :max-consecutive-assertion-statements
                       n-blocks-threshold :many-large-assertion-blocks
                       :as _ths}
                      {{value-before :n-large-assertion-blocks} :assertions
                       :as _old-code}
                      {{value :n-large-assertion-blocks} :assertions
                       :as new-code}
                      change-type]
  ;; "introduced" and "fixed" are kept as given, and any other type is recomputed from the two
  ;; counts.
  (let [change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some
      {:description (description change-type value-before value block-size-threshold n-blocks-threshold)
       :change-type change-type
       :locations
       ;; Locations come only from the new code's function list, each passed with nil as the first
       ;; argument.
       (mapv #(c/->location nil %)
             (:fns-with-large-assertion-blocks (:assertions new-code)))}
      :value-before value-before
      :value value)]))

(defmethod api/change-details p/large-assertion-blocks
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

;; Reports the same threshold that the descriptions print as n-blocks-threshold.
(defmethod api/threshold p/large-assertion-blocks [{:keys [ths]} _category]
  (:many-large-assertion-blocks ths))
