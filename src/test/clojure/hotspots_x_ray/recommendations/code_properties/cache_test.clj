;; Java sources are turned into code properties through the cache and checked for function counts,
;; mean complexity, nesting depth, the split between app and test segments by path, and a project's
;; own conditional threshold. The rules and penalties that read those properties are checked too.
;; `properties-of` fixes repository, revision and thresholds, so each case varies only the path and
;; the source, which is passed as a delay.
(ns hotspots-x-ray.recommendations.code-properties.cache-test
  (:require [clojure.test :refer [deftest is testing]]
            [hotspots-x-ray.recommendations.code-properties.cache :as cache]
            [hotspots-x-ray.recommendations.code-properties.core :as properties]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]))

;; The same thresholds serve both segments. They include the complex-method limits (6 and 20
;; complexity, 70 and 150 lines) and a mean complexity of 4.
(def ths {:god-function-cc 6 :dear-god-function-cc 20 :god-function-loc 70 :dear-god-function-loc 150
          :nested-complexity-of-interest 4 :cc-mean 4 :complex-conditional-max-branches-alert 10})

;; `total` has complexity 9 and `clear` has 1, so the mean is (9 + 1) / 2 = 5.0. The deepest
;; nesting, 5, is in `total`.
(def shop
  (str "public class Shop {\n"
       "  public int total(int a, int b) {\n"
       "    if (a > 0 && b > 0) {\n"
       "      for (int i = 0; i < a; i++) {\n"
       "        while (i > b) {\n"
       "          if (i > 2) {\n"
       "            if (b > 3 || a > 4 || i > 5) {\n"
       "              return i;\n"
       "            }\n"
       "          }\n"
       "        }\n"
       "      }\n"
       "    }\n"
       "    return 0;\n"
       "  }\n\n"
       "  public void clear() {\n"
       "    items = null;\n"
       "  }\n"
       "}\n"))

;; A nil source in the delay makes `code-properties` return nil.
(defn- properties-of [name input]
  (cache/code-properties {:repo-url "repo" :name name :sha "abc"} {} {:app-code ths :test-code ths} (delay input)))

(deftest code-properties-of-a-file
  (let [p (properties-of "src/Shop.java" shop)]
    (is (= 2 (properties/n-functions p)))
    (is (= 5.0 (properties/cc-mean p)))
    (is (= 5 (properties/max-nested-complexity-depth p)))
    ;; A path under src puts every function into app code, leaving the test segment empty.
    (is (= 0 (properties/n-functions (properties/test-code-properties p)))))
  (testing "a test file goes into the test code segment"
    ;; The same source under a test path moves both functions into the test segment.
    (is (= 2 (:n-functions (properties/test-code-properties (properties-of "test/ShopTest.java" shop))))))
  (testing "no input, no properties"
    (is (nil? (properties-of "src/Gone.java" nil))))
  (testing "a project's own complex conditional threshold"
    ;; Only the warning threshold changes. At 3, only the three-operand condition stays; at 2, the
    ;; two-operand `a > 0 && b > 0` is added ahead of it in source order.
    (let [branches-of #(->> (cache/code-properties {:repo-url "repo" :name "src/Shop.java" :sha "abc"} {}
                                                   {:app-code (assoc ths :complex-conditional-max-branches-warning %)} (delay shop))
                            properties/app-code-properties :complex-conditionals (mapcat :details) (map :branches))]
      (is (= [[3] [2 3]] [(branches-of 3) (branches-of 2)])))))

(deftest code-health-rules-and-penalties
  (let [stats (properties/app-code-properties (properties-of "src/Shop.java" shop))]
    (is (function-rules/complex-function-exists? ths stats))
    (is (= 9 (:cc (first (function-rules/complex-functions stats)))))
    (is (rules/nested-logic? ths stats))
    (is (= 2 (rules/nested-logic-penalties-for ths stats)))
    (testing "few functions keep the mean based rules quiet"
      ;; Two functions are too few for the mean-based rule, even with a mean of 20.
      (is (not (rules/many-conditionals? ths (assoc stats :cc-mean 20)))))
    (testing "a complex conditional is subtracted from its complex method"
      ;; The complex conditional inside `total` is taken off its complex-method penalty, leaving
      ;; 17/10.
      (is (== 17/10 (function-rules/penalties-for-complex-function ths stats))))
    (testing "legacy stats without per-function data"
      ;; Without per-function data, the legacy `:cc-max` fields alone give a penalty of 3.
      (is (= 3 (function-rules/penalties-for-complex-function
                ths {:cc-max 10 :cc-max-name "a" :longest-fn-loc 10 :longest-fn-loc-name "b"}))))))
