;; Describes how the deepest nesting in code outside functions changed between two versions of a
;; file, for the deep-global-nested-complexity penalty. The api multimethods dispatch on that
;; penalty type. change-details reads the threshold and each version's max global nesting, settles
;; the change type, and returns a one-element vector holding the description. threshold reports the
;; same threshold value.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.deep-global-nested-complexity
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

;; Only "improved" and "degraded" use value-before; a change type outside these five makes case
;; throw, since it has no default.
(defn description
  [change-type value-before value threshold]
  (case change-type
    "improved" (format "The global code outside of functions decreases in nested complexity depth from %d to %d, threshold = %d" value-before value threshold)
    "degraded" (format "The global code outside of functions increases in nested complexity depth from %d to %d, threshold = %d" value-before value threshold)
    "unchanged" (format "There's global code outside of functions that has a nested complexity depth of %d, threshold = %d" value threshold)
    "introduced" (format "There's global code outside of functions that has a nested complexity depth of %d, threshold = %d" value threshold)
    "fixed" "The nested complexity in global code outside of functions is no longer above the threshold"))

;; assoc-some drops :value-before or :value when nil, for example when the old code has no :nested
;; data.
(defn change-details
  [{threshold :nested-complexity-of-interest :as _ths}
   {{value-before :max-nested-in-global-scope} :nested :as _old-code}
   {{value :max-nested-in-global-scope} :nested :as _new-code}
   change-type]
  ;; Introduced and fixed are kept as given; otherwise the type follows from the two values.
  (let [change-type (if (#{"introduced" "fixed"} change-type) change-type (c/change-type-from value-before value))]
    [(m/assoc-some {:description (description change-type value-before value threshold)
                    :change-type change-type}
                   :value-before value-before
                   :value value)]))

(defmethod api/change-details p/deep-global-nested-complexity
  [{ths :ths old-code :old-code new-code :new-code} _category change-type]
  (change-details ths old-code new-code change-type))

;; Uses the same threshold key that change-details puts into the description text.
(defmethod api/threshold p/deep-global-nested-complexity
  [{ths :ths} _category] (:nested-complexity-of-interest ths))
