;; Describes how a module's cohesion score changes between an old and a new version of the code,
;; measured against the low-cohesion threshold. The api multimethods dispatch on p/low-cohesion and
;; pass the thresholds and old and new code maps into change-details, which builds the description
;; text.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.low-cohesion
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

;; Picks a sentence by change-type. Any other string makes case throw IllegalArgumentException.
;; "fixed" uses no numbers, and only "unchanged" and "introduced" use n-functions.
(defn description [change-type value-before value n-functions threshold]
  (case change-type
    "improved" (format "The number of different responsibilities decreases from %d to %d, threshold = %s" value-before value threshold)
    "degraded" (format "The number of different responsibilities increases from %d to %d, threshold = %s" value-before value threshold)
    "unchanged" (format "This module has at least %d different responsibilities amongst its %d functions, threshold = %d" value n-functions threshold)
    "introduced" (format "This module has at least %d different responsibilities amongst its %d functions, threshold = %d" value n-functions threshold)
    "fixed" "The number of different responsibilities in this module is no longer above the threshold"))

(defn change-details
  [{threshold :lcom4-low-cohesion :as _ths}
   {value-before :cohesion :as _old-code}
   {value :cohesion :as new-code}
   change-type]

  ;; "introduced" and "fixed" are kept as given. Any other type is worked out again from the before
  ;; and after cohesion values.
  (let [n-functions (:n-functions new-code)
        change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some {:description (description change-type value-before value n-functions threshold)
                    :change-type change-type}
                   :value-before value-before
                   :value value)]))

;; Unpacks the thresholds and the old and new code maps from the context, and ignores the category.
(defmethod api/change-details p/low-cohesion
  [{ths :ths
    old-code :old-code
    new-code :new-code} _category change-type]
  (change-details ths old-code new-code change-type))
;; Reports the low-cohesion threshold that the descriptions compare against.
(defmethod api/threshold p/low-cohesion [{ths :ths} _category]
  (:lcom4-low-cohesion ths))
