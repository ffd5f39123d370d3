;; Builds the code-health finding for unit tests whose consecutive assert statements exceed a
;; language threshold. The public report function pairs a predicate from the assertion smell checks
;; with a report map, and the guard helper decides from that predicate whether the finding applies.
;; The report's texts are all derived from the `:assertions` statistics, which come in two shapes:
;; a legacy one carrying `:max-assertion-block-sizes`, and a newer one listing each offending
;; function with its block sizes. A separate `describe` method gives the same category's general
;; text and fix when only a file name and threshold are known.
(ns hotspots-x-ray.recommendations.code-health.descriptions.large-assertion-blocks
  (:require [hotspots-x-ray.recommendations.test-smells.assertion-groups :as assertion-smells]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

(def ^:private refactoring-description
  (str "Consider to encapsulate the assertions (i.e. test criteria) in a custom assert statement. "
       "This simplifies the test by letting you communicate the test criteria in the language of your domain. "
       " "
       "We also recommend to consider the granularity of the tests; "
       "sometimes a single test tests too many things; extracting smaller tests often help to "
       "simplify the test criteria. Finally, large assertion blocks can also signal missing functionality "
       "in the code under test: instead of fetching and comparing individual properties of an object, "
       "maybe that class should encapsulate what equality means in an Equals() method?"))

(def ^:private large-assertion-blocks-description
  "Measures the number of lines with consecutive assert statements in a unit test. The more consecutive assert statements, the lower the code health.")

;; The threshold is inserted as given, so a missing value shows up as whatever the caller passes,
;; such as the "<unknown>" default below.
(defn- general-description
  [language-name threshold]
  (str large-assertion-blocks-description " "
       "The threshold for the " language-name
       " language is " threshold " consecutive lines of assert statements."))

(defn- legacy-describe-large-assertion-blocks
  [{:keys [assertions]}]
  (str "The test suite contains " (:n-large-assertion-blocks assertions) " assertion blocks that exceed the threshold. "
       "The function with the largest assertion block is " (:name (:max-assertion-block-sizes assertions)) "."))

(defn- fn-with-largest-block
  [fns-with-large-assertion-blocks]
  ;; Folds over the offenders carrying [largest size so far, name], seeded with [0 ""], so an empty
  ;; list yields "". Example: blocks [5 7] then [9] gives [7 a] and then [9 b]. The strict `<`
  ;; keeps the earlier function on a tie.
  (second (reduce (fn [[max-size fn-name] {:keys [large-assertion-blocks] :as v}]
                    ;; `apply max` needs at least one size, so every listed function must carry a
                    ;; non-empty `:large-assertion-blocks`.
                    (let [this-max (apply max large-assertion-blocks)]
                      (if (< max-size this-max)
                        [this-max (:name v)]
                        [max-size fn-name])))
                  [0 ""]
                  fns-with-large-assertion-blocks)))

(defn- describe-large-assertion-blocks
  [{:keys [assertions] :as stats}]
  (let [{:keys [max-assertion-block-sizes n-large-assertion-blocks fns-with-large-assertion-blocks]} assertions]
    ;; The presence of the legacy key selects the older text, which reads the name straight from
    ;; that map instead of scanning the offenders.
    (if max-assertion-block-sizes ;; legacy format of the assertion statistics
      (legacy-describe-large-assertion-blocks stats)
      (str "The test suite contains " n-large-assertion-blocks
           " assertion blocks that exceed the threshold. "
           "The function with the largest assertion block is "
           (fn-with-largest-block fns-with-large-assertion-blocks) "."))))

(defn- linked-named-offenders
  [description-context {:keys [assertions] :as _stats}]
  (let [{:keys [fns-with-large-assertion-blocks]} assertions]
    ;; With no offenders this returns an empty vector rather than calling the link formatter. Each
    ;; linked entry is labelled with how many oversized blocks it has, not with their sizes.
    (if (seq fns-with-large-assertion-blocks)
      (formatting/linked-functions
       description-context
       (fn [{:keys [large-assertion-blocks]}] (str "Large assertions = " (count large-assertion-blocks) " block(s)"))
       fns-with-large-assertion-blocks)
      [])))

(defn- summarize-total
  [{:keys [assertions] :as _stats}]
  (let [{:keys [fns-with-large-assertion-blocks]} assertions]
    ;; Falls back to the shared generic test-case wording when no per-function list is present,
    ;; which includes legacy stats.
    (if (seq fns-with-large-assertion-blocks)
      (str "This test suite has "
           (count fns-with-large-assertion-blocks) " test cases with large assertion blocks.")
      vocabulary/general-test-cases-in-a-file)))

(defn report-large-assertion-blocks
  [description-context {:keys [language-metadata max-consecutive-assertion-statements] :as ths} details]
  ;; The vector literal evaluates the whole report map before the guard runs, so the summary,
  ;; offender links and descriptions are computed even when the predicate does not match.
  (guard/report-matching-condition
   [[(partial assertion-smells/large-assertion-blocks? ths details)
     {:title "Large Assertion Blocks"
      :category p/large-assertion-blocks
      :where (summarize-total details)
      :functions (linked-named-offenders description-context details)
      :description (general-description (:language-name language-metadata) max-consecutive-assertion-statements)
      :short-description (describe-large-assertion-blocks details)
      :fix refactoring-description
      :indication vocabulary/indication-warning}]]))

(defmethod describe p/large-assertion-blocks [m]
  ;; With no threshold in the map, the text reads "<unknown>" in place of a number. The language
  ;; name comes from the file name.
  (let [file-name (get m :file-name)
        threshold (get m :threshold "<unknown>")]
    {:description (general-description (formatting/filename->language file-name) threshold)
     :fix refactoring-description}))
