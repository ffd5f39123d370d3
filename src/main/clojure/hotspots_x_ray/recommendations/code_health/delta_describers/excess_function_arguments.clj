;; Describes changes to the excess-function-arguments penalty for the api multimethods. The
;; change-details method compares each function's :n-args between old and new code through
;; c/change-details and phrases each change using the :max-fn-args threshold; the threshold method
;; returns that same limit.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.excess-function-arguments
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]))

;; Older data stores the offending functions as plain strings, without argument counts.
(defn- legacy-data?
  [code]
  ;; Only the first entry is checked, so the whole list is judged by its type.
  (string? (first (:fns-with-many-args (:fn-args code)))))

(defn- change-details
  [{:keys [max-fn-args] :as _ths} old-code new-code]
  ;; String entries carry no :n-args, so nothing can be compared and no details are produced.
  (if (or (legacy-data? old-code) (legacy-data? new-code))
    []
    (c/change-details
     (get-in old-code [:fn-args :fns-with-many-args])
     (get-in new-code [:fn-args :fns-with-many-args])
     :n-args
     ;; For example, "degraded" with 4 before and 6 after under threshold 4 yields "f increases
     ;; from 4 to 6 arguments, threshold = 4".
     (fn [change-type name value-before value]
       (case change-type
         "improved" (format "%s decreases from %d to %d arguments, threshold = %d" name value-before value max-fn-args)
         "degraded" (format "%s increases from %d to %d arguments, threshold = %d" name value-before value max-fn-args)
         "unchanged" (format "%s has %d arguments, threshold = %d" name value max-fn-args)
         "introduced" (format "%s has %d arguments, threshold = %d" name value max-fn-args)
         "fixed" (format "%s is no longer above the threshold for number of arguments" name))))))

;; The category and change type are ignored.
(defmethod api/change-details p/excess-function-arguments
  [{:keys [ths old-code new-code]} _category _change-type]
  (change-details ths old-code new-code))

(defmethod api/threshold p/excess-function-arguments
  [{:keys [ths]} _category]
  (:max-fn-args ths))
