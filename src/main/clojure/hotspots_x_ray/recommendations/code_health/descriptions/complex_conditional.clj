;; Builds the warning report for complex conditionals in a file. `report-complex-conditionals` asks
;; `function-rules` for the flagged functions and returns nil when there are none. Otherwise it
;; merges a summary, a linked list of each conditional, the shared explanation and the fix with the
;; smell's title, category and warning indication. The `describe` method gives the same explanation
;; and fix without any per-file data.
(ns hotspots-x-ray.recommendations.code-health.descriptions.complex-conditional
  (:require [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]))

(defn- internal-format->linkable [ccs]
  (->> ccs
       (mapcat (fn [{:keys [name details]}]
                 (map (fn [{:keys [start-line] :as detail}]
                        (assoc detail :name (str name ":" start-line)))
                   details)))
       (sort-by :branches >)))

(defn- linked-complex-conditionals [description-context ccs]
  ;; Only exactly 1 takes the singular; 0 and larger counts read as plural.
  (let [pluralize-fn (fn [branches]
                       (if (= 1 branches)
                         "conditional expression"
                         "conditional expressions"))]
    (formatting/linked-functions
      description-context
      (fn [{:keys [branches]}] (str branches " complex " (pluralize-fn branches)))
      (internal-format->linkable ccs))))

(defn- summarize-in-where [ccs]
  ;; Counts the functions in ccs, not the individual conditionals inside them.
  (let [c (count ccs)]
    (if (= 1 c)
      "One method has complex conditionals."
      (str c " methods have complex conditionals."))))

(def ^:private general-description
  (str "A complex conditional is an expression inside a branch such as an " (formatting/->code "if") "-statmeent which "
       "consists of multiple, logical operations. Example: " (formatting/->code "if (x.started() && y.running())") "."
       "Complex conditionals make the code even harder to read, and contribute to the "
       "Complex Method code smell. Encapsulate them."))

(def ^:private refactoring
  (str "Apply the [DECOMPOSE CONDITIONAL](https://refactoring.com/catalog/decomposeConditional.html) refactoring so that the complex conditional is "
       "encapsulated in a separate function with a good name that captures the business rule. "
       "Optionally, for simple expressions, introduce a new variable which holds the result of "
       "the complex conditional."))

;; The long and short descriptions deliberately share the same text.
(defn- describe-complex-conditional [description-context {:keys [language-metadata] :as _ths} ccs]
  {:where             (summarize-in-where ccs)
   :functions         (linked-complex-conditionals description-context ccs)
   :description       general-description
   :short-description general-description
   :fix               refactoring})

(defn report-complex-conditionals [description-context ths details]
  ;; The truthy result of the check is itself the list of flagged functions used below.
  (if-let [ccs (function-rules/complex-conditional-exists? ths details)]
    (merge (describe-complex-conditional description-context ths ccs)
      {:title      p/complex-conditional
       :category   p/complex-conditional
       :indication vocabulary/indication-warning})
    nil))

;; Dispatches on the smell key and returns only the static explanation and fix.
(defmethod describe p/complex-conditional
  [_codesmell]
  {:description general-description
   :fix         refactoring})
