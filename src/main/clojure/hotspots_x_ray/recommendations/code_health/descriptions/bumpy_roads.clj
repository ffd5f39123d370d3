;; Builds the reader-facing text for the Bumpy Road code-health finding: a summary of where the
;; bumps are, per-function links, a long description that quotes the configured nesting threshold,
;; a short description naming offenders, and refactoring advice. report-bumpy-roads is the entry
;; point. It pairs a predicate built from bumpy-road/has-bumps? with the merged description map,
;; and guard/report-matching-condition decides from that predicate whether the finding is reported.
;; The describe method for p/bumpy-road serves delta descriptions and returns only the description
;; and fix texts.
(ns hotspots-x-ray.recommendations.code-health.descriptions.bumpy-roads
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.code-health-thresholds :as code-health-thresholds]))

(def ^:private bumpy-road-refactoring
  "Bumpy Road implementations indicate a lack of encapsulation. Check out the detailed description of the [Bumpy Road code health issue](https://blog.example/bumpy-road-code-complexity-in-context/).

A Bumpy Road often suggests that the function/method does too many things. The first refactoring step is to identify the different possible responsibilities of the function. Consider extracting those responsibilities into smaller, cohesive, and well-named functions. The [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html) refactoring is the primary response.")

(def ^:private short-description
  "A Bumpy Road is a function that contains multiple chunks of nested conditional logic inside the same function. The deeper the nesting and the more bumps, the lower the code health.")

;; Only min-bump-nesting-level-of-interest is read from the thresholds. str inserts it as is, so a
;; missing key leaves that spot in the sentence empty.
(defn- bumpy-road-description [{:keys [min-bump-nesting-level-of-interest]
                                :as _thresholds}]
  (str short-description "\n\n"
       "A bumpy code road represents a lack of encapsulation which becomes an obstacle to comprehension. In imperative languages there’s also an increased risk for feature entanglement, which leads to complex state management. "
       "Acme Analyzer considers the following rules for the code health impact: 1) The deeper the nested conditional logic of each bump, the higher the tax on our working memory. 2) The more bumps inside a function, the more expensive it is to refactor as each bump represents a missing abstraction. 3) "
       "The larger each bump – that is, the more lines of code it spans – the harder it is to build up a mental model of the function. The nesting depth for what is considered a bump is " min-bump-nesting-level-of-interest " levels of conditionals."))

(defn legacy-where-from
  [{:keys [worst-bump]
    :as bumps}]
  ;; Adds up functions in the three severity buckets, counting a missing bucket as 0. For example,
  ;; 1 small, 2 large and 0 severe make 3. Since 3 > 2, the note reads "2 more functions", leaving
  ;; out the worst one. With a total of 2 or less, no note is added.
  (let [total-bumps (+ (get bumps :fns-with-small-bumps 0) (get bumps :fns-with-large-bumps 0) (get bumps :fns-with-severe-bumps 0))
        worst-bump-name (:name worst-bump)
        worst-bump-blocks (:bumps worst-bump)
        more-functions-note (if (> total-bumps 2)
                              (str "In addition, there are " (- total-bumps 1) " more functions with bumpy road implementations. ")
                              "")]
    (str "The most severe bump is " worst-bump-name " with " worst-bump-blocks " logical blocks. " more-functions-note)))

(defn- summarize-total
  [bumps]
  ;; Data that has :bumps-by-severity gets a plain count of its entries. Otherwise the summary
  ;; falls back to the worst-bump fields read by legacy-where-from.
  (if (seq (:bumps-by-severity bumps))
    (str "This file has " (count (:bumps-by-severity bumps)) " bumpy roads.")
    (legacy-where-from bumps)))

(defn- linked-bumpy-roads
  [description-context bumps]
  ;; Without per-function severity data this returns an empty vector, so :functions always holds a
  ;; sequence.
  (if (seq (:bumps-by-severity bumps))
    ;; Each linked function is labelled with its own bump count, for example "bumps = 3".
    (formatting/linked-functions description-context (fn [{:keys [bumps]}]
                                                       (str "bumps = " bumps))
                                 (:bumps-by-severity bumps))
    []))

(defn- describe-bumpy-road
  [description-context ths  {:keys [bumps]
                             :as   _details}]
  {:where             (summarize-total bumps)
   :functions         (linked-bumpy-roads description-context bumps)
   :description       (bumpy-road-description ths)
   :short-description (str short-description " Detected Bumpy Roads: " (formatting/named-offenders-for-max-functions-to-report (:bumps-by-severity bumps))  ". ")
   :fix               bumpy-road-refactoring})

(def bumpy-road-review-title "Bumpy Road")

;; ths is the thresholds map. It is shared by the bump predicate and by the long description, so
;; both use the same nesting limit.
(defn report-bumpy-roads  [description-context ths details]
  (guard/report-matching-condition
   [[(partial bumpy-road/has-bumps? ths (:bumps details))
     (merge (describe-bumpy-road description-context ths details)
            {:title            bumpy-road-review-title
             :category         p/bumpy-road
             :indication vocabulary/indication-problem})]]))

;; Delta descriptions carry only the long description and the fix, with no location summary or
;; function links.
(defmethod describe p/bumpy-road
  [{:keys [threshold]
    :or   {threshold "<unknown>"}}]
  {:description       (bumpy-road-description {:min-bump-nesting-level-of-interest threshold})
   :fix               bumpy-road-refactoring})
