;; The report-* functions and describe methods in descriptions/.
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
            [hotspots-x-ray.recommendations.code-health.descriptions.overridden-thresholds :as overridden]
            [hotspots-x-ray.recommendations.code-health.descriptions.complex-conditional :as complex-conditional]
            [hotspots-x-ray.recommendations.code-health.descriptions.complex-methods :as complex-methods]
            [hotspots-x-ray.recommendations.code-health.descriptions.ctor-over-injection :as ctor]
            [hotspots-x-ray.recommendations.code-health.descriptions.embedded-content :as embedded]
            [hotspots-x-ray.recommendations.code-health.descriptions.long-functions :as long-functions]
            [hotspots-x-ray.recommendations.code-health.descriptions.nested-logic :as nested-logic]
            [hotspots-x-ray.recommendations.code-health.descriptions.overall-code-complexity :as overall]
            [hotspots-x-ray.recommendations.code-health.descriptions.last-month-code-health-trends :as trends]
            [hotspots-x-ray.recommendations.code-health.code-health-thresholds :as thresholds]
            [hotspots-x-ray.recommendations.code-properties.cache :as cache]
            [hotspots-x-ray.recommendations.code-properties.core :as properties]))

;; Holds only the file name; the report functions below that take a context get nothing else.
(def ^:private context {:file-name "src/Parser.java"})

;; Checks that each function in bumps-by-severity is counted and named in order, and that an empty
;; bumps map gives no finding.
(deftest bumpy-roads-are-reported-per-function
  (let [bumps {:worst-bump {:name "parse" :bumps 3}
               :bumps-by-severity [{:name "parse" :bumps 3 :start-line 10}
                                   {:name "render" :bumps 2 :start-line 40}]}
        finding (bumpy-roads/report-bumpy-roads context {:min-bump-nesting-level-of-interest 2} {:bumps bumps})]
    (is (= {:title "Bumpy Road" :category p/bumpy-road :indication vocabulary/indication-problem}
           (select-keys finding [:title :category :indication])))
    ;; The 2 matches the two functions listed, not the worst function's 3 bumps.
    (is (= "This file has 2 bumpy roads." (:where finding)))
    (is (= ["parse" "render"] (map :name (:functions finding))))
    ;; The short description joins the function names with a comma and a space.
    (is (str/includes? (:short-description finding) "parse, render"))
    ;; An empty bumps map gives nil, not a finding that reports zero roads.
    (is (nil? (bumpy-roads/report-bumpy-roads context {} {:bumps {}})))))

;; Checks that comment patterns with zero matches are dropped and that an empty match list gives
;; nil.
(deftest only-matched-comment-patterns-are-reported
  (let [findings (comments/report-code-comment-patterns
                  {} {:code-comment-match [{:pattern-name "TODO" :n-matches 3}
                                           {:pattern-name "FIXME" :n-matches 0}]})]
    (is (= ["Custom Rule: TODO"] (map :title findings)))
    (is (= vocabulary/indication-warning (:indication (first findings))))
    (is (str/includes? (:description (first findings)) "3 occurrences"))
    (is (nil? (comments/report-code-comment-patterns {} {:code-comment-match []})))))

;; Checks the directives finding: directives summed up by rule, the unbiased score rounded, and nil
;; when there are no directives.
(deftest applied-directives-are-a-warning
  (let [finding (directives/report-applied-code-health-directives
                 {:unbiased-score 7.456}
                 {}
                 {:directives [{:name "f" :rules ["Complex Method"]}
                               {:name "g" :rules ["Complex Method"]}]})]
    (is (= p/code-health-directives (:title finding)))
    (is (= vocabulary/indication-warning (:indication finding)))
    ;; Two functions that suppress the same rule are counted together under that rule's name.
    (is (str/includes? (:where finding) "2 functions: Complex Method"))
    ;; 7.456 is shown to two decimals, as 7.46 inside backticks.
    (is (str/includes? (:description finding) "`7.46`"))
    ;; An empty directive list gives nil, even with an empty score map.
    (is (nil? (directives/report-applied-code-health-directives {} {} {:directives []})))))

;; Checks both shapes of duplicated-assertion data, and that a list with no duplicated functions
;; gives nil.
(deftest duplicated-assertions-name-the-tests
  (let [finding (duplicated/report-duplicated-assertion-blocks
                 {} {:assertions {:fns-with-duplicated-assertions [{:name "test_a"} {:name "test_b"}]}})]
    (is (= p/duplicated-assertion-blocks (:title finding)))
    (is (= vocabulary/indication-warning (:indication finding)))
    ;; Each test name goes in backticks, joined with a comma and a space, in the order given.
    (is (= "`test_a`, `test_b`" (:where finding)))
    ;; The legacy shape names a single test plus its clones, and it renders the same as the list
    ;; shape.
    (testing "the legacy shape names one test and its clones"
      (is (= "`t1`, `t2`"
             (:where (duplicated/report-duplicated-assertion-blocks
                      {} {:assertions {:test-with-many-duplicated-asserts {:name "t1" :clones ["t2"]}}})))))
    (is (nil? (duplicated/report-duplicated-assertion-blocks
               {} {:assertions {:fns-with-duplicated-assertions []}})))))

;; Checks the large assertion block finding against max-consecutive-assertion-statements 4 and
;; many-large-assertion-blocks 2.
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
    ;; The where text counts test functions (2), not blocks (3).
    (is (= "This test suite has 2 test cases with large assertion blocks." (:where finding)))
    ;; t2 holds the largest value, 9, so the short description names it.
    (is (str/includes? (:short-description finding) "largest assertion block is t2."))
    ;; The language name comes from the thresholds' language metadata and the limit 4 from
    ;; max-consecutive-assertion-statements.
    (is (str/includes? (:description finding) "Java language is 4 consecutive"))
    ;; With only 1 large block, set against many-large-assertion-blocks 2, there is no finding.
    (is (nil? (large-assertions/report-large-assertion-blocks
               context ths {:assertions (assoc assertions :n-large-assertion-blocks 1)})))))

;; Checks that custom thresholds give a finding only when they change the score, and that the
;; finding shows both scores.
(deftest overridden-thresholds-show-both-scores
  (let [ths {:default-rules-overriden? true :overridden-thresholds ["function_max_loc"]}
        finding (overridden/report-overridden-thresholds {:high-resolution-score 8.123 :unbiased-score 9.0} ths {})]
    (is (= p/custom-code-health-thresholds (:title finding)))
    (is (= vocabulary/indication-warning (:indication finding)))
    ;; The default is the unbiased score 9.0; the user's score is the high-resolution 8.123, shown
    ;; as 8.12.
    (is (str/includes? (:description finding) "from 9.0 (default) to 8.12 (your score)"))
    ;; Each overridden threshold name is quoted in backticks.
    (is (str/includes? (:description finding) "`function_max_loc`"))
    ;; Equal scores give nil, even though the thresholds mark the default rules as overridden.
    (is (nil? (overridden/report-overridden-thresholds {:high-resolution-score 9.0 :unbiased-score 9.0} ths {})))))

;; Checks that describe, dispatched on :category, gives text for each category from only a file
;; name and a threshold.
(deftest each-describe-method-yields-description-text
  (doseq [category [p/bumpy-road p/duplicated-assertion-blocks p/large-assertion-blocks]]
    (is (string? (:description (describe {:category category :file-name "Parser.java" :threshold 4})))
        category))
  ;; Without language metadata the description prints <unknown> where the language name would go.
  (is (str/includes? (:description (describe {:category p/large-assertion-blocks :file-name "ParserTest.java"}))
                     "Java language is <unknown>")))

;; Thresholds are set low so the small Shop class trips them, e.g. god-function-loc 8 and
;; max-ctor-args 2. The earlier tests use their own local maps, not this one.
(def ^:private ths {:god-function-cc 6 :dear-god-function-cc 20 :god-function-loc 8 :dear-god-function-loc 150
                    :nested-complexity-of-interest 4 :cc-mean 4 :max-ctor-args 2 :median-fn-loc 5
                    :large-emdedded-code-block-warning-loc 3 :language-metadata {:language-name "Java"}})

;; Shop has a 3-argument constructor, 3 lines long, and a 14-line total method with an if, a for, a
;; while and two nested ifs, the last with a three-way || condition.
(def ^:private shop
  (str "public class Shop {\n  public Shop(int a, int b, int c) {\n    x = a;\n  }\n"
       "  public int total(int a, int b) {\n    if (a > 0 && b > 0) {\n      for (int i = 0; i < a; i++) {\n"
       "        while (i > b) {\n          if (i > 2) {\n            if (b > 3 || a > 4 || i > 5) {\n"
       "              return i;\n            }\n          }\n        }\n      }\n    }\n    return 0;\n  }\n}\n"))

;; Computed once at load, with the same threshold map for app and test code.
(def ^:private details
  (properties/app-code-properties
   (cache/code-properties {:name "src/Shop.java"} {} {:app-code ths :test-code ths} (delay shop))))

;; Checks each function-level report against the Shop properties, overriding measured values where
;; a finding needs them.
(deftest function-level-findings-from-code-properties
  (let [ctx {:file-name "src/Shop.java"}
        embedded (update details :excess-long-functions
                         (partial map #(assoc % :embedded-code [{:start-line 3 :end-line 7}])))]
    ;; Only total has a complex conditional, hence "One method".
    (is (= [p/complex-conditional "One method has complex conditionals."]
           ((juxt :title :where) (complex-conditional/report-complex-conditionals ctx ths details))))
    ;; A complexity of 9 fits one for the method plus the if, &&, for, while, two ifs and two ||;
    ;; the threshold 6 is god-function-cc.
    (is (str/includes? (:short-description (complex-methods/report-complex-method ctx ths details))
                       "total (cc = 9). A Complex Method has a high cyclomatic complexity. The recommended threshold for the Java language is a cyclomatic complexity lower than 6."))
    ;; The constructor's 3 arguments exceed max-ctor-args 2.
    (is (= "Shop with 3 arguments." (:where (ctor/report-constructor-over-injection ths details))))
    ;; The 14 lines are total's own length, from its signature to its closing brace.
    (is (str/includes? (:short-description (embedded/report-large-emdedded-code-block ctx ths embedded))
                       "Large embedded template blocks: `total` (14 lines)"))
    ;; Without embedded-code entries there is nothing to report.
    (is (nil? (embedded/report-large-emdedded-code-block ctx ths details)))
    ;; Only total, at 14 lines, passes god-function-loc 8; the 3-line constructor doesn't.
    (is (= [p/large-method "You have 1 functions that exceed the threshold."]
           ((juxt :title :where) (long-functions/find-long-function ctx ths details))))
    ;; 8.5 is the median of the two function lengths, 3 and 14, set against median-fn-loc 5. The
    ;; finding appears only once n-functions is forced to 5.
    (is (= "The median length of the functions in this module is 8.5, which indicates a lack of low-level modularity."
           (:short-description (long-functions/report-large-functions-in-general ths (assoc details :n-functions 5)))))
    ;; With Shop's own function count the general check gives nil.
    (is (nil? (long-functions/report-large-functions-in-general ths details)))
    ;; total's nesting reaches depth 5, past nested-complexity-of-interest 4, as the trends test
    ;; below also shows.
    (is (= "The file contains 1 functions with deeply nested conditional logic."
           (:where (nested-logic/report-nested-logic ctx ths details))))
    ;; A forced cc-mean of 8.0 and cc-total of 400 give the overall complexity finding, with the
    ;; values in backticks; Shop's measured values don't.
    (testing "overall complexity is high only with a high mean and total"
      (is (str/starts-with? (:where (overall/interpret-complexity ths (assoc details :cc-mean 8.0 :cc-total 400)))
                            "Mean cyclomatic complexity per function = `8.0`. Total cyclomatic complexity = `400`"))
      (is (not= p/overall-code-complexity (:title (overall/interpret-complexity ths details)))))))

;; Checks month-over-month trends between a class with one trivial method and Shop, in both
;; directions, and that a last-month score of 0 gives nothing.
(deftest month-over-month-trends
  ;; Properties are built with the local thresholds, while the report gets those thresholds merged
  ;; over the defaults for app code.
  (let [properties-of #(cache/code-properties {:name "src/Shop.java"} {} {:app-code ths :test-code ths} (delay %))
        simple (properties-of "class Shop {\n  int total(int a) {\n    return a;\n  }\n}\n")
        now (properties-of shop)
        options {:ths {:app-code (merge thresholds/default-thresholds ths)}}
        markers {:score 8 :last-month-details {:score 9}}]
    ;; Going from the simple class to Shop, total's three issues are all new. Each shows its value
    ;; and threshold, and they are joined by newlines in one degradations finding.
    (is (= [[p/code-health-degradations
             (str "Complex Method : total has a cyclomatic complexity of 9, threshold = 6 - new issue\n"
                  "Complex Conditional : total has 1 complex conditionals with 3 branches, threshold = 3 - new issue\n"
                  "Deep, Nested Complexity : total has a nested complexity depth of 5, threshold = 4 - new issue")]]
           (map (juxt :title :description)
                (trends/report-trends markers :app-code (assoc options :last-month-properties simple :code-properties now)))))
    ;; With the two sides swapped, the same change shows up as a single improvements finding.
    (is (= [p/code-health-improvements]
           (map :title (trends/report-trends markers :app-code (assoc options :last-month-properties now :code-properties simple)))))
    (testing "no trend without a last-month score"
      ;; A last-month score of 0 suppresses the trend, even though the properties differ.
      (is (nil? (trends/report-trends (assoc-in markers [:last-month-details :score] 0) :app-code
                                      (assoc options :last-month-properties now :code-properties simple)))))))
