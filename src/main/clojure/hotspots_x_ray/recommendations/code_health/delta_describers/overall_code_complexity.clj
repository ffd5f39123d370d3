;; Builds the code-health delta entry for a module's mean cyclomatic complexity under the
;; overall-code-complexity penalty type. The api multimethods dispatch here and pass the
;; thresholds, old code and new code maps. change-details reads :cc-mean from all three and settles
;; the change type. It then returns a one-element vector holding a map with the description text
;; and the before and after means.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.overall-code-complexity
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [medley.core :as m]))

;; Any change-type outside the five listed cases makes case throw. The %d slots need integral
;; threshold and n-functions, while the means are coerced with double for %.2f.
(defn description [change-type value-before value n-functions threshold]
  (case change-type
    "improved"   (format "The mean cyclomatic complexity decreases from %.2f to %.2f, threshold = %d" (double value-before) (double value) threshold)
    "degraded"   (format "The mean cyclomatic complexity increases from %.2f to %.2f, threshold = %d" (double value-before) (double value) threshold)
    "unchanged"  (format "This module has a mean cyclomatic complexity of %.2f across %d functions. The mean complexity threshold is %d" (double value) n-functions threshold)
    "introduced" (format "This module has a mean cyclomatic complexity of %.2f across %d functions. The mean complexity threshold is %d" (double value) n-functions threshold)
    "fixed"      "The mean cyclomatic complexity in this module is no longer above the threshold"))

(defn change-details [{threshold :cc-mean :as _ths}
                      {value-before :cc-mean :as _old-code}
                      {value :cc-mean :keys [n-functions] :as _new-code}
                      change-type]
  ;; "introduced" and "fixed" are kept as given; otherwise derive the change from the values
  (let [change-type (if (contains? #{"introduced" "fixed"} change-type)
                      change-type
                      ;; Other change types are recomputed from the old and new means, so callers
                      ;; cannot force "improved" or "degraded".
                      (c/change-type-from value-before
                                          value))]
    [(m/assoc-some {:description (description change-type value-before value n-functions threshold)
                    :change-type change-type}
                   :value-before value-before
                   :value        value)]))

;; Unpacks the context map and passes the category-independent work to change-details.
(defmethod api/change-details p/overall-code-complexity [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

;; Must stay the same :cc-mean key that change-details reads as the threshold in its description.
(defmethod api/threshold p/overall-code-complexity [{:keys [ths]} _category]
  (:cc-mean ths))
