;; The extension points of the code-health delta review. Each describer namespace registers one
;; method per multimethod under its penalty type, and the reviewer calls them with a delta review
;; context (:ths, :old-code, :new-code, :old-pp, :new-pp) and the category under review.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.api)

;; Dispatches on the category, so the change type only reaches the method.
(defmulti change-details
  "Returns the per-function (or per-module) change records for the category,
   each with :change-type, :description and optional :value, :value-before and :locations."
  (fn [_context category _change-type] category))

;; Dispatches on the category as well.
(defmulti threshold
  "Returns the threshold value reported with a finding of the category."
  (fn [_context category] category))

;; Categories without a threshold of their own, such as code duplication, report none.
(defmethod threshold :default [_context _category]
  nil)
