;; Describes how the cyclomatic complexity of complex functions changes between an old and a new
;; version of the code, for the complex-method penalty. Brain methods are left out of both versions
;; since they are reported under their own penalty. Each pair of old and new functions goes through
;; c/change-details on :cc, and the threshold is :god-function-cc.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.complex-method
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]))

;; The complex functions whose names are not among the brain methods of the same code.
(defn- complex-functions-that-arent-brain-methods
  [ths code]
  (let [brain-methods (function-rules/names-of-brain-methods ths code)]
    (remove (comp brain-methods :name)
            (function-rules/complex-functions code))))

(defn- change-details
  [{threshold :god-function-cc :as ths} old-code new-code]
  (c/change-details (complex-functions-that-arent-brain-methods ths old-code)
                    (complex-functions-that-arent-brain-methods ths new-code)
                    :cc
                    ;; No default branch, so an unknown change type throws; e.g. "degraded", f, 10,
                    ;; 12 with threshold 9 gives "f increases in cyclomatic complexity from 10 to
                    ;; 12, threshold = 9".
                    (fn [change-type name value-before value]
                      (case change-type
                        "improved" (format "%s decreases in cyclomatic complexity from %d to %d, threshold = %d"
                                           name value-before value threshold)
                        "degraded" (format "%s increases in cyclomatic complexity from %d to %d, threshold = %d"
                                           name value-before value threshold)
                        "unchanged" (format "%s has a cyclomatic complexity of %d, threshold = %d"
                                            name value threshold)
                        "introduced" (format "%s has a cyclomatic complexity of %d, threshold = %d"
                                             name value threshold)
                        "fixed" (format "%s is no longer above the threshold for cyclomatic complexity"
                                        name)))))

(defmethod api/change-details p/complex-method
  [{:keys [ths old-code new-code]} _category _change-type]
  (change-details ths old-code new-code))

;; The same threshold the messages cite.
(defmethod api/threshold p/complex-method
  [{:keys [ths]} _category]
  (:god-function-cc ths))
