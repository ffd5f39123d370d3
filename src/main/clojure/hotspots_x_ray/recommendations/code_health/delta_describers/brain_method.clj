;; Describes which brain methods appear, remain or disappear between an old and a new version of
;; the code, for the brain-method penalty. A brain method is long, complex, deeply nested and takes
;; many arguments at once (see function-rules/brain-method-functions). It has no single value to
;; compare, so each old and new pair is classified by presence alone, and there is no threshold.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.brain-method
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]))

;; brain-method-functions returns a set, so the functions are put back in source order.
(defn- brain-methods-in
  [ths code]
  (sort-by (juxt :start-line :name)
           (function-rules/brain-method-functions ths code)))

;; A function in both versions is "unchanged", since no metric tells better from worse.
(defn- change-type-from
  [old-fn new-fn]
  (cond
    (nil? old-fn) "introduced"
    (nil? new-fn) "fixed"
    :else "unchanged"))

(defn- description
  [change-type name]
  (case change-type
    "introduced" (format "%s is a brain method: it is long, complex, deeply nested and has many arguments" name)
    "unchanged" (format "%s remains a brain method: it is long, complex, deeply nested and has many arguments" name)
    "fixed" (format "%s is no longer a brain method" name)))

(defn- change-details
  [ths old-code new-code]
  (c/change-details* (brain-methods-in ths old-code)
                     (brain-methods-in ths new-code)
                     (fn [old-fn new-fn]
                       (let [change-type (change-type-from old-fn new-fn)]
                         {:change-type change-type
                          :description (description change-type
                                                    (:name (or new-fn old-fn)))}))))

(defmethod api/change-details p/brain-method
  [{:keys [ths old-code new-code]} _category _change-type]
  (change-details ths old-code new-code))
