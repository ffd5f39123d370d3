;; Builds the text of a code-health finding for deeply nested conditional logic.
;; report-nested-logic pairs the rules/nested-logic? check with a report map and hands both to
;; guard/report-matching-condition. The report map merges a fixed title, category and indication
;; with where, functions, description, short-description and fix entries. Those entries are derived
;; from the nested details, which either list each offending function with its depth or carry only
;; the worst offender's name. The describe method for the same penalty type builds a shorter
;; description and fix from only a file name and a threshold value.
(ns hotspots-x-ray.recommendations.code-health.descriptions.nested-logic
  (:require [clojure.string :as str]
            [evolutionary-metrics.mining.file-patterns :as patterns]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as penalty-types]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

(defn- legacy-description
  "Used for reviews based on the previous data format where we only had the name
   of the worst offender."
  [{:keys [max-nested-complexity-depth-name nested-complexity-of-interest] :as _nested}]
  ;; Each entry in nested-complexity-of-interest is one function. For example, three entries give
  ;; "f and 2 other functions.", where f is the worst offender's name. Zero or one entry returns
  ;; the name alone.
  (let [n-complexity-islands (count nested-complexity-of-interest)]
    (if (<= 2 n-complexity-islands)
      (str max-nested-complexity-depth-name " and " (dec n-complexity-islands) " other functions.")
      max-nested-complexity-depth-name)))

;; Joins every offender as its formatted name plus its depth, separated by commas, e.g. "a (depth =
;; 4), b (depth = 5)".
(defn- offender-with-depth [code-formatting-fn nested-complexity-of-interest]
  (str/join ", " (map (fn [{:keys [nested-complexity] :as nc}]
                        (str (code-formatting-fn (:name nc)) " (depth = " nested-complexity ")"))
                      nested-complexity-of-interest)))

(defn- summarize-total [{:keys [contains-named-nested-functions nested-complexity-of-interest] :as nested}]
  ;; The flag selects which data shape is read: with it, a count of the listed functions; without
  ;; it, the name-based legacy text.
  (if contains-named-nested-functions
    (str "The file contains " (count nested-complexity-of-interest) " functions with deeply nested conditional logic.")
    (legacy-description nested)))

(defn- linked-named-offenders
  [description-context {:keys [contains-named-nested-functions nested-complexity-of-interest] :as _nested}]
  ;; Without named functions there are no per-function entries to link, so an empty vector is
  ;; returned. Otherwise each entry is rendered with a label built from its depth.
  (if contains-named-nested-functions
    (formatting/linked-functions description-context
                                 (fn [{:keys [nested-complexity]}] (str "Nesting depth = " nested-complexity " conditionals"))
                                 nested-complexity-of-interest)
    []))

;; Used both in the full report's fix text and by the describe method, so both end with the same
;; refactoring advice.
(def ^:private deeply-nested-logic-refactoring-description
  (str "Occassionally, it's possible to get rid of the nested logic by "
       "[Replacing Conditionals with Guard Clauses](https://refactoring.com/catalog/replaceNestedConditionalWithGuardClauses.html)."
       "\n\n"
       "Another viable strategy is to identify smaller building blocks inside the "
       "nested chunks of logic and extract those responsibilities into smaller, cohesive, and well-named functions. "
       "The [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html) refactoring explains the steps."))

;; threshold is concatenated as is, so either a number or the describe method's "<unknown>" default
;; reads naturally here.
(defn describe-nested-logic-with-named-functions-description [language-name threshold]
  (str "Deep nested logic means that you have control structures like if-statements or loops inside other "
       "control structures. "
       "Deep nested logic increases the cognitive load on the programmer reading the code. The human working memory has a "
       "maximum capacity of 3-4 items; beyond that threshold, we struggle with keeping things in our head. "
       "Consequently, deep nested logic has a strong correlation to defects and accounts for roughly 20% of all programming mistakes."
       "\n\n"
       "IxraVan measures the maximum nesting depth inside each function. "
       "The deeper the nesting, the lower the code health. "
       "The threshold for the " language-name " language is " threshold " levels of nesting."))

;; The bumpy-road advice is prepended only when bumps in details exceed what ths allows. Otherwise
;; the empty string leaves the shared advice alone.
(defn- deeply-nested-logic-refactoring [ths details]
  (str
   (if (bumpy-road/has-bumps? ths (:bumps details))
     (str "Start by addressing the Bumpy Road issues reported separately. "
          "Once the Bumpy Road has been straightened out, the remaining nested "
          "logic can be refactored. ")
     "")
   deeply-nested-logic-refactoring-description))

;; The threshold shown comes from ths, not from the nested details. where and short-description are
;; computed identically.
(defn- describe-nested-logic-with-named-functions [description-context
                                                   {:keys [language-metadata] :as ths}
                                                   {:keys [nested] :as details}]
  {:where (summarize-total nested)
   :functions (linked-named-offenders description-context nested)
   :description (describe-nested-logic-with-named-functions-description (:language-name language-metadata) (:nested-complexity-of-interest ths))
   :short-description (summarize-total nested)
   :fix (deeply-nested-logic-refactoring ths details)})

;; The check is partially applied with ths and details, while the report map in the same vector is
;; built before the guard evaluates that check.
(defn report-nested-logic [description-context ths details]
  (guard/report-matching-condition
   [[(partial rules/nested-logic? ths details)
     (merge
      {:title penalty-types/deep-nested-complexity
       :category penalty-types/deep-nested-complexity
       :indication vocabulary/indication-problem}
      (describe-nested-logic-with-named-functions description-context ths details))]]))

;; Dispatches on the penalty type. The language name is derived from file-name, and value falls
;; back to "<unknown>" when the key is absent.
(defmethod describe penalty-types/deep-nested-complexity [{:keys [file-name value] :or {value "<unknown>"}}]
  {:description (describe-nested-logic-with-named-functions-description (formatting/filename->language file-name) value)
   :fix deeply-nested-logic-refactoring-description})
