;; Builds the code-health delta text for constructors that take too many arguments. The private
;; change-details takes the ctors-with-many-args lists from the old and new code and passes them to
;; the shared c/change-details, keyed on :n-args, with one formatter per change kind. Two
;; multimethods register this and the max-ctor-args threshold under the ctor-over-injection
;; penalty.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.ctor-over-injection
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]))

;; Describes how the argument count of constructors changed relative to the threshold.
(defn- change-details
  [{:keys [max-ctor-args] :as _ths} old-code new-code]
  ;; The formatter gets the change kind, a label and the old and new :n-args values; "unchanged"
  ;; and "introduced" print only the new count.
  (c/change-details
   (get-in old-code [:fn-args :ctors-with-many-args])
   (get-in new-code [:fn-args :ctors-with-many-args])
   :n-args
   #(case %1
      "improved" (format "%s decreases from %d to %d arguments, threshold = %d"
                         %2 %3 %4 max-ctor-args)
      "degraded" (format "%s increases from %d to %d arguments, threshold = %d"
                         %2 %3 %4 max-ctor-args)
      "unchanged" (format "%s has %d arguments, threshold = %d"
                         %2 %4 max-ctor-args)
      "introduced" (format "%s has %d arguments, threshold = %d"
                         %2 %4 max-ctor-args)
      "fixed" (format "%s is no longer above the threshold for number of arguments"
                      %2))))

(defmethod api/change-details p/ctor-over-injection
  [{:keys [ths old-code new-code]} _category _change-type]
  (change-details ths old-code new-code))

(defmethod api/threshold p/ctor-over-injection
  [{:keys [ths]} _category]
  (:max-ctor-args ths))
