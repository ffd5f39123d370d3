;; Describes how a file's size in lines of code has changed, as one kind of code-health penalty.
;; The threshold for the new code is picked by checking the size tiers in order. The change type is
;; then settled, and a readable message is formatted from the old size, the new size and that
;; threshold. The result is registered as this penalty's methods in the shared `api` multimethods.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.loc-in-single-file
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [medley.core :as m]))

(defn description
  [change-type value-before value threshold]
  ;; There is no default branch, so an unknown change type throws. `%d` needs whole numbers, and a
  ;; nil threshold prints as "null".
  (case change-type
    "improved" (format "The lines of code decreases from %d to %d, improve code health by reducing it to %s"
                       value-before
                       value
                       threshold)
    "degraded" (format "The lines of code increases from %d to %d, improve code health by reducing it to %s"
                       value-before
                       value
                       threshold)
    "unchanged" (format "This module has %d lines of code, improve code health by reducing it to %s" value threshold)
    "introduced" (format "This module has %d lines of code, improve code health by reducing it to %s" value threshold)
    "fixed" "The lines of code in this module is no longer above the threshold"))

(defn- threshold
  [{:keys [large-file-loc really-large-file-loc gigantic-file-loc] :as ths}
   new-code]
  ;; The tiers are tried in order and the first true predicate wins. Nil is returned when none
  ;; match.
  (cond
    (rules/large-file? ths new-code) large-file-loc
    (rules/really-large-file? ths new-code) really-large-file-loc
    (rules/gigantic-file? ths new-code) gigantic-file-loc
    :else nil))

(defn change-details
  [{:keys [large-file-loc really-large-file-loc gigantic-file-loc] :as ths}
   {value-before :active-code-size :as _old-code}
   {value :active-code-size :as new-code}
   change-type]
  ;; Only "introduced" and "fixed" are kept as given. Any other type is worked out again from the
  ;; before and after sizes.
  (let [threshold (threshold ths new-code)
        change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some
      {:description (description change-type value-before value threshold)
       :change-type change-type}
      :value value
      :value-before value-before)]))

(defmethod api/change-details p/loc-in-single-file
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

(defmethod api/threshold p/loc-in-single-file
  [{:keys [ths new-code]} _category]
  (threshold ths new-code))
