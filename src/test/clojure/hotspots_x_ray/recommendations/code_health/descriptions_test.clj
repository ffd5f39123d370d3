;; J11: the report-* functions and describe methods in descriptions/. Only namespaces that load
;; today are covered; complex-conditional, complex-methods, ctor-over-injection, embedded-content,
;; long-functions, nested-logic and overall-code-complexity wait on missing dependencies.
(ns hotspots-x-ray.recommendations.code-health.descriptions-test
  (:require [clojure.test :refer [deftest is testing]]
            [clojure.string :as str]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.descriptions.bumpy-roads :as bumpy-roads]
            [hotspots-x-ray.recommendations.code-health.descriptions.code-comment-patterns :as comments]
            [hotspots-x-ray.recommendations.code-health.descriptions.code-health-directives :as directives]
            [hotspots-x-ray.recommendations.code-health.descriptions.duplicated-assertions :as duplicated]
            [hotspots-x-ray.recommendations.code-health.descriptions.large-assertion-blocks :as large-assertions]
            [hotspots-x-ray.recommendations.code-health.descriptions.overridden-thresholds :as overridden]))

(def ^:private context {:file-name "src/Parser.java"})

(deftest bumpy-roads-are-reported-per-function
  (let [bumps {:worst-bump {:name "parse" :bumps 3}
               :bumps-by-severity [{:name "parse" :bumps 3 :start-line 10}
                                   {:name "render" :bumps 2 :start-line 40}]}
        finding (bumpy-roads/report-bumpy-roads context {:min-bump-nesting-level-of-interest 2} {:bumps bumps})]
    (is (= {:title "Bumpy Road" :category p/bumpy-road :indication vocabulary/indication-problem}
           (select-keys finding [:title :category :indication])))
    (is (= "This file has 2 bumpy roads." (:where finding)))
    (is (= ["parse" "render"] (map :name (:functions finding))))
    (is (str/includes? (:short-description finding) "parse, render"))
    (is (nil? (bumpy-roads/report-bumpy-roads context {} {:bumps {}})))))

(deftest only-matched-comment-patterns-are-reported
  (let [findings (comments/report-code-comment-patterns
                  {} {:code-comment-match [{:pattern-name "TODO" :n-matches 3}
                                           {:pattern-name "FIXME" :n-matches 0}]})]
    (is (= ["Custom Rule: TODO"] (map :title findings)))
    (is (= vocabulary/indication-warning (:indication (first findings))))
    (is (str/includes? (:description (first findings)) "3 occurrences"))
    (is (nil? (comments/report-code-comment-patterns {} {:code-comment-match []})))))

(deftest applied-directives-are-a-warning
  (let [finding (directives/report-applied-code-health-directives
                 {:unbiased-score 7.456}
                 {}
                 {:directives [{:name "f" :rules ["Complex Method"]}
                               {:name "g" :rules ["Complex Method"]}]})]
    (is (= p/code-health-directives (:title finding)))
    (is (= vocabulary/indication-warning (:indication finding)))
    (is (str/includes? (:where finding) "2 functions: Complex Method"))
    (is (str/includes? (:description finding) "`7.46`"))
    (is (nil? (directives/report-applied-code-health-directives {} {} {:directives []})))))

(deftest duplicated-assertions-name-the-tests
  (let [finding (duplicated/report-duplicated-assertion-blocks
                 {} {:assertions {:fns-with-duplicated-assertions [{:name "test_a"} {:name "test_b"}]}})]
    (is (= p/duplicated-assertion-blocks (:title finding)))
    (is (= vocabulary/indication-warning (:indication finding)))
    (is (= "`test_a`, `test_b`" (:where finding)))
    (testing "the legacy shape names one test and its clones"
      (is (= "`t1`, `t2`"
             (:where (duplicated/report-duplicated-assertion-blocks
                      {} {:assertions {:test-with-many-duplicated-asserts {:name "t1" :clones ["t2"]}}})))))
    (is (nil? (duplicated/report-duplicated-assertion-blocks
               {} {:assertions {:fns-with-duplicated-assertions []}})))))

(deftest large-assertion-blocks-above-the-threshold
  (let [ths {:language-metadata {:language-name "Java"}
             :max-consecutive-assertion-statements 4
             :many-large-assertion-blocks 2}
        assertions {:n-large-assertion-blocks 3
                    :fns-with-large-assertion-blocks [{:name "t1" :large-assertion-blocks [5 7]}
                                                      {:name "t2" :large-assertion-blocks [9]}]}
        finding (large-assertions/report-large-assertion-blocks context ths {:assertions assertions})]
    (is (= {:title "Large Assertion Blocks" :category p/large-assertion-blocks
            :indication vocabulary/indication-warning}
           (select-keys finding [:title :category :indication])))
    (is (= "This test suite has 2 test cases with large assertion blocks." (:where finding)))
    (is (str/includes? (:short-description finding) "largest assertion block is t2."))
    (is (str/includes? (:description finding) "Java language is 4 consecutive"))
    (is (nil? (large-assertions/report-large-assertion-blocks
               context ths {:assertions (assoc assertions :n-large-assertion-blocks 1)})))))

(deftest overridden-thresholds-show-both-scores
  (let [ths {:default-rules-overriden? true :overridden-thresholds ["function_max_loc"]}
        finding (overridden/report-overridden-thresholds {:high-resolution-score 8.123 :unbiased-score 9.0} ths {})]
    (is (= p/custom-code-health-thresholds (:title finding)))
    (is (= vocabulary/indication-warning (:indication finding)))
    (is (str/includes? (:description finding) "from 9.0 (default) to 8.12 (your score)"))
    (is (str/includes? (:description finding) "`function_max_loc`"))
    (is (nil? (overridden/report-overridden-thresholds {:high-resolution-score 9.0 :unbiased-score 9.0} ths {})))))

(deftest each-describe-method-yields-description-text
  (doseq [category [p/bumpy-road p/duplicated-assertion-blocks p/large-assertion-blocks]]
    (is (string? (:description (describe {:category category :file-name "Parser.java" :threshold 4})))
        category))
  (is (str/includes? (:description (describe {:category p/large-assertion-blocks :file-name "ParserTest.java"}))
                     "Java language is <unknown>")))
