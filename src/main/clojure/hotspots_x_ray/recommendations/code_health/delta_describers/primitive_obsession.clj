;; Describes how the share of primitive-typed function arguments changed between an old and new
;; version of a module, for the primitive-obsession penalty. The two api methods pull the threshold
;; and the old and new code from a context map. change-details computes the before and after
;; ratios, settles the change type and builds one description entry.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.primitive-obsession
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [medley.core :as m]))

;; Scales a ratio to a percentage; float makes %f in format accept it even when r is a Clojure
;; ratio or integer, so 1/4 gives 25.0.
(defn- ratio->percentage [r] (float (* r 100)))

;; Picks a template by change-type; any other string makes case throw, as there is no default
;; branch.
(defn description [change-type value-before value threshold]
  (case change-type
    "improved"
    (format
     "The ratio of primitive types in function arguments decreases from %.2f%% to %.2f%%, threshold = %.1f%%"
     value-before value threshold)

    "degraded"
    (format
     "The ratio of primitive types in function arguments increases from %.2f%% to %.2f%%, threshold = %.1f%%"
     value-before value threshold)

    "unchanged"
    (format
     "In this module, %.1f%% of all functions arguments are primitive types"
     value)

    "introduced"
    (format
     "In this module, %.1f%% of all function arguments are primitive types, threshold = %.1f%%"
     value threshold)

    "fixed"
    "The ratio of primivite types in function arguments is no longer above the threshold"))

(defn change-details
  [{threshold :primive-fn-args-ratio :as _ths}
   {fn-args-before :fn-args :as _old-code}
   {fn-args :fn-args :as _new-code}
   change-type]
  ;; "introduced" and "fixed" are kept as passed; other types are recomputed from the before and
  ;; after ratios.
  (let [value-before (rules/primitive-args-ratio-from fn-args-before)
        value (rules/primitive-args-ratio-from fn-args)
        change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]

    [(m/assoc-some {:description (description
                                  change-type
                                  ;; Raw ratios are kept as values, while the text shows
                                  ;; percentages, e.g. 0.125 as 12.50%.
                                  (ratio->percentage value-before)
                                  (ratio->percentage value)
                                  (ratio->percentage threshold))
                    :change-type change-type}
                   :value-before value-before
                   :value value)]))

;;  hotspots-x-ray.recommendations.code-health.delta-describers.api impl
(defmethod api/change-details p/primitive-obsession
  [{:keys [ths old-code new-code]} _category change-type]
  ;; Unpacks the context map so change-details receives thresholds, old code and new code
  ;; positionally.
  (change-details ths old-code new-code change-type))
  
(defmethod api/threshold p/primitive-obsession
  [{:keys [ths]} _category]
    ;; Reads the same threshold key that change-details uses.
    (:primive-fn-args-ratio ths))
