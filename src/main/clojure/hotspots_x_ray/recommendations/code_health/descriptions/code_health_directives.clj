;; Turns the code health directives found in a file into a single warning entry for the virtual
;; code review. The entry's location text, impact description and advice are built from the
;; directives and the review's unbiased score.
(ns hotspots-x-ray.recommendations.code-health.descriptions.code-health-directives
  "The code health directives aren't code smells per se, but rather a way for developers to
   override the code smells on particular functions. When that happens, the code health will
   increase.
   We want to be transparent about any code health overrides, so present the directives as a warning
   in the virtual code review.
  "
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.directives.apply-code-health-directives :as apply-directives]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [clojure.string :as s]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]))

(defn- ->presentable-directives [directives]
  ;; Rule names are joined with a bare comma and no space, so the rules "A" and "B" become "A,B"; a
  ;; rule listed twice appears twice.
  (s/join "," (map :rule directives)))

(defn- unique-fns
  "Different directives can be applied to the same function in which
   case we will have multiple references to the same fn."
  [directives]
  ;; Dedupes through a set, sorts ascending, then reverses, so names come out in descending order:
  ;; fns ["b" "a"] and ["a"] give ("b" "a").
  (reverse
   (sort
    (set
     (mapcat :fns directives)))))

(defn- fn-term-pluralized [fns-names]
  ;; Only a count above one is plural, so zero or one name reads "function".
  (if (> (count fns-names) 1)
    "functions"
    "function"))

(defn- summarize-in-where [fns-names directives]
  (str "The code overrides the following Code Health issues in "
       ;; Counts the deduplicated functions, not the directives, so two rules on one function still
       ;; report 1.
       (count fns-names)
       " "
       (fn-term-pluralized fns-names)
       ": "
       (->presentable-directives directives)))

(defn- describe-impact
  [{:keys [unbiased-score] :as _review-result-with-scores}]
  (str "IxraVan lets developers suppress specific code smells via directives directly in the code. A "
       "directive is a code comment like " (formatting/->code "// @IxraVan(disable:\"Complex Conditional\")") ". "

       "Used sparingly, code health directives let developers tailor specific parts of the code to their own
        in-house style and can instead focus on the more severe issues. "

       "The directives in this code lead to a higher overall code health score. "
       "Without the directives or any other code health customization (eg. via JSON config), the code health would be "
       ;; Shows the score the code would have without any customization, rounded by the shared
       ;; formatter.
       (formatting/->code (formatting/ratio->rounded-string unbiased-score))
       "."))

(def ^:private how-to-fix
  (str "This is not a code smell per se, but be careful to not over-use the code health directives as "
       "real problems might go unnoticed. Search the code for occurences of the "
       (formatting/->code "@IxraVan(disable:")
       " patterns and review the findings."))

(defn- describe-directives [review-result-with-scores directives]
  (let [fns (unique-fns directives)
        description (describe-impact review-result-with-scores)]
    {:where (summarize-in-where fns directives)
     :description description
     :short-description description
     :fix how-to-fix}))

(defn- applied-directives-in
  "Returns any directives as a sequence of maps containing
   :rule <string> :fns <seq of strings>"
  [{:keys [directives] :as _code-properties}]
  (map (fn [[directive fns]]
         {:rule directive :fns (vec fns)})
       ;; Each entry is destructured as a [rule fns] pair, and its fns are turned into a vector.
       (apply-directives/directives->rule->fn-predicate directives)))

(defn report-applied-code-health-directives
  [review-result-with-scores
   _ths
   code-properties]
  (let [directives (applied-directives-in code-properties)]
    ;; Returning nil when no directives apply means no warning entry is produced.
    (if (empty? directives)
      nil
      (merge
       (describe-directives review-result-with-scores directives)
       {:title p/code-health-directives
        :category p/code-health-directives
        :indication vocabulary/indication-warning}))))
