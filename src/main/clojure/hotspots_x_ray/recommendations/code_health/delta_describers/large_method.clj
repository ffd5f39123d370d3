;; Reports how long functions that are not complex change between an old and a new version of the
;; code, for the large-method penalty. Both versions are filtered by the function rules using the
;; thresholds map. Each old and new entry pair is turned into a change type and a line-count
;; message. The two multimethods plug this into the api dispatch on p/large-method: one returns the
;; change details and the other returns the :god-function-loc threshold.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.large-method
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]
            [medley.core :as m]))

;; Builds the message for one function. Before and after counts appear only for improved or
;; degraded. Any other change type outside the five listed makes case throw, because there is no
;; default branch.
(defn- description
  [change-type value-before value name threshold]
  (case change-type
    "improved"
    (format "%s decreases from %d to %d lines of code, threshold = %d"
            name
            value-before
            value
            threshold)
    "degraded"
    (format "%s increases from %d to %d lines of code, threshold = %d"
            name
            value-before
            value
            threshold)
    "unchanged"
    (format "%s has %d lines, threshold = %d"
            name
            value
            threshold)
    "introduced"
    (format "%s has %d lines, threshold = %d"
            name
            value
            threshold)
    "fixed"
    (format "%s is no longer above the threshold for lines of code" name)))

;; The :god-function-loc value is used only in the messages, while the whole ths map goes to the
;; long-function filter.
(defn- change-details
  [{threshold :god-function-loc :as ths}
   old-code
   new-code
   category-change-type]
  (c/change-details* (function-rules/long-functions-that-arent-complex
                      ths
                      old-code)
                     (function-rules/long-functions-that-arent-complex ths
                                                                       new-code)
                     ;; The :loc of the old and new entries gives the before and after line counts
                     ;; fed to c/change-type-from.
                     (fn [{value-before :loc :as old-fn}
                          {value :loc :as new-fn}]
                       ;; The name falls back to the old entry's name when the new entry has none.
                       ;; assoc-some later drops :value or :value-before when it is nil.
                       (let [name (or (:name new-fn) (:name old-fn))
                             change-type (c/change-type-from value-before
                                                             value)
                             details {:change-type change-type
                                      :description (description
                                                    change-type
                                                    value-before
                                                    value
                                                    name
                                                    threshold)}]
                         ;; A function that stays unchanged within a newly introduced
                         ;; category is reported as introduced.
                         (m/assoc-some details
                           :value value
                           :value-before value-before
                           :change-type (when (and (= "unchanged"
                                                      change-type)
                                                   (= "introduced"
                                                      category-change-type))
                                          "introduced"))))))

;; Passes the category-level change type on so that unchanged functions inside an introduced
;; category are relabelled.
(defmethod api/change-details p/large-method
  [{:keys [:ths :old-code :new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

;; Reads the same key the messages show, so ths {:god-function-loc 70} gives 70.
(defmethod api/threshold p/large-method [{:keys [:ths]} _category]
  (:god-function-loc ths))
