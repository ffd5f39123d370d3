;; Turns a code-health review's findings into the legacy delta result, a map of human-readable
;; strings under :degraded and :improved. Each string is built by finding->str. Positive and
;; negative findings are selected with the delta-result predicates, and their change-details are
;; trimmed to the matching kinds before formatting. Disabled rules are carried over only when
;; present.
(ns ^{:doc "This ns consists of code related to the legacy presentations of delta analysis results that
   has been extracted from scoring.clj - when all presentations have been updated to use the newer 
   code-health-review format, we should be able to delete this"}
  hotspots-x-ray.recommendations.code-health.legacy-delta-format
  (:require [ixravan.delta.delta-result :as delta-result]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [medley.core :as m]))

(defn- change-details->str [change-details]
  (formatting/named-offenders-for-max-functions-to-report (map :description change-details)))

;; Unknown or missing change types give nil, so finding->str adds no suffix.
(defn- change-type->str [change-type]
  (case change-type
    "degraded" "getting worse"
    "fixed" "no longer an issue"
    "improved" "getting better"
    "introduced" "new issue"
    nil))
    
;; A description takes priority over change-details. For example, category "Complex Method",
;; description "foo" and change type "fixed" give "Complex Method : foo - no longer an issue".
(defn- finding->str [{:keys [category change-type description change-details] :as _finding}]
  (str category
       (cond
         description (str " : " description)
         (seq change-details) (str " : " (change-details->str change-details)))
       (when-let [s (change-type->str change-type)]
           (str " - " s))))

;; Once the description and details are removed, a fixed finding prints as just its category and
;; the "no longer an issue" suffix.
(defn- exclude-details-when-fixed [{:keys [change-type] :as finding}]
  (case change-type
       "fixed" (-> finding
                   (assoc :change-details [])
                   (dissoc :description))
       finding))

(defn- filter-positive-details [finding]
  ;; Note: only a certain change-types are included in the legacy format.
  (update finding
          :change-details
          (fn [change-details]
            ;; Keeps only the literal "improved" and "fixed" change types, rather than using
            ;; delta-result/positive-changes?.
            (filter #(#{"improved" "fixed"} (:change-type %)) change-details))))

(defn findings->improved 
  "Transforms review to the legacy improved format"
  [findings]
  ;; Fixed findings are cleared before the details are filtered, so their details never reach the
  ;; string.
  (->> findings
       (filter #(delta-result/positive-changes? (:change-type %)))
       (map exclude-details-when-fixed)
       (map filter-positive-details)
       (map finding->str)))

(defn- filter-negative-details [finding]
  ;; Note: only a certain change-types are included in the legacy format.
  (update finding
          :change-details
          (fn [change-details]
            (filter #(delta-result/negative-changes? (:change-type %)) change-details))))

(defn findings->degraded
  "Transforms review to the legacy improved format"
  [findings]
  (let [negative-findings (filter #(delta-result/negative-changes? (:change-type %)) findings)]
       (->> negative-findings
            (map filter-negative-details)
            ;; Returns a vector, while findings->improved returns a lazy sequence.
            (mapv finding->str))))

(defn ->legacy-review-format
  [{:keys [findings disabled-rules] :as _code-health-review}]
  (let [review-map {:degraded (findings->degraded findings)
                    :improved (findings->improved findings)}
        disabled-map (when (seq disabled-rules) {:disabled-rules disabled-rules})]
    ;; Merging a nil disabled-map leaves review-map unchanged, so :disabled-rules appears only for
    ;; a non-empty collection.
    (merge review-map disabled-map)))
