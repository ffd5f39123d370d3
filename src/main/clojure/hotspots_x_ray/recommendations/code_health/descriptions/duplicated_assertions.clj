;; Builds the user-facing text for the duplicated-assertion-blocks finding in test code. The report
;; function pairs a predicate from the assertion smell rules with a description map built from the
;; analysis details, and the guard reports that map when the predicate matches. Offending test
;; names come from the newer list of functions when present, otherwise from the older single-test
;; shape. The describe method registers the short text and fix under the same penalty key.
(ns hotspots-x-ray.recommendations.code-health.descriptions.duplicated-assertions
  (:require [hotspots-x-ray.recommendations.test-smells.assertion-groups :as assertion-smells]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]))

(def ^:private short-description
  (str "Just like duplicated logic in application code is problematic, duplicated test criteria lead to code that's hard to "
       "maintain. Duplicated assertion blocks usually indicate a missing abstraction or a test suite that "
       "attempts to test too many things inside the same module."))

(def ^:private refactoring-description
  (str "Consider to encapsulate the duplicated assertions (i.e. test criteria) in a "
       "custom assert statement that you can then re-use. "
       "We also recommend to consider the granularity of the tests; sometimes a single test "
       "tests too many things; extracting smaller tests can usually help you get "
       "rid of the duplication."))

(defn- legacy-fns-with-duplicated-assertions
  "The legacy case to handle old analyses without fns-with-duplicated-assertions"
  [{:keys [test-with-many-duplicated-asserts] :as _assertions}]
  ;; The older shape holds one test with a clone list. Its own name goes first, e.g. name "t1" with
  ;; clones ["t2" "t3"] gives ["t1" "t2" "t3"], and nil clones give just [name].
  (let [{:keys [clones name]} test-with-many-duplicated-asserts]
    (into [name] clones)))

(defn- fns-with-duplicated-assertions [{:keys [fns-with-duplicated-assertions] :as assertions}]
  ;; Any non-nil value takes this path, so an empty vector yields [] rather than falling back to
  ;; the legacy shape.
  (if fns-with-duplicated-assertions
    (mapv :name fns-with-duplicated-assertions)
    (legacy-fns-with-duplicated-assertions assertions)))

(defn- describe-duplicated-assertions
  [{:keys [assertions] :as _details}]
  (let [all-clones (fns-with-duplicated-assertions assertions)]
    {:where (formatting/named-offenders-as-code-markup all-clones)
     :description
     (str "This code health biomarker measures the number of duplicated assertion blocks inside a unit test suite. "
          "More duplication leads to lower code health. An assertion block is a chain of multiple assert statements "
          "located directly after each other."
          "\n\n"
          short-description)
     :short-description
     (str "The test cases: "
          ;; The where entry receives the whole name list, while this sentence goes through a
          ;; separate formatter.
          (formatting/named-offenders-for-max-functions-to-report all-clones)
          ". "
          short-description)
     :fix refactoring-description}))

(defn report-duplicated-assertion-blocks [ths details]
  (guard/report-matching-condition
   [[(partial assertion-smells/duplicated-assertion-blocks? ths details)
     (merge
      ;; Title and category both use the penalty key and do not overlap the description keys, so
      ;; merge only adds them.
      (describe-duplicated-assertions details)
      {:title p/duplicated-assertion-blocks
       :category p/duplicated-assertion-blocks
       :indication vocabulary/indication-warning})]]))

;; Ignores its argument and returns only the generic text and fix, with no offending names.
(defmethod describe p/duplicated-assertion-blocks
  [_codesmell]
  {:description short-description
   :fix refactoring-description})
