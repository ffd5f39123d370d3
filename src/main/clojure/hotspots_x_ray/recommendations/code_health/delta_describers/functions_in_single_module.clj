;; Describes how the number of functions in one module changed between old and new code, for the
;; functions-in-single-module penalty. The defmethods register this penalty with the api
;; multimethods: change-details settles the change type, builds a sentence and returns it with the
;; before and after counts, and the threshold comes from :many-functions in ths.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.functions-in-single-module
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

;; case has no default branch, so any other change-type throws an IllegalArgumentException.
(defn description [change-type value-before value threshold]
  (case change-type
    "improved" (format "The number of functions decreases from %d to %d, threshold = %d"
                       value-before value threshold)

    "degraded" (format "The number of functions increases from %d to %d, threshold = %d"
                       value-before value threshold)

    "unchanged" (format "This module has %d functions, threshold = %d" value threshold)

    "introduced" (format "This module has %d functions, threshold = %d" value threshold)

    "fixed" "The number of functions in this module is no longer above the threshold"))

;; Returns a one-element vector; assoc-some leaves out :value-before or :value when that count is
;; nil.
(defn change-details [{threshold :many-functions :as _ths}
                      {value-before :n-functions :as _old-code}
                      {value :n-functions :as _new-code} change-type]
  ;; Only "introduced" and "fixed" are kept as passed; other types are recomputed from the two
  ;; counts.
  (let [change-type (if (#{"introduced" "fixed"} change-type) change-type
                        (c/change-type-from value-before value))]
    [(m/assoc-some {:description (description change-type value-before value threshold)
                    :change-type change-type}
                   :value-before value-before
                   :value value)]))

(defmethod api/change-details p/functions-in-single-module
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

;; Reads the same :many-functions key that change-details uses in its description.
(defmethod api/threshold p/functions-in-single-module [{:keys [ths]} _category]
  (:many-functions ths))
