;; Directives waive findings in the code properties before scoring.
(ns hotspots-x-ray.recommendations.code-health.directives.apply-code-health-directives-test
  (:require [clojure.test :refer [deftest is testing]]
            [hotspots-x-ray.recommendations.code-health.directives.apply-code-health-directives :as directives]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]
            [hotspots-x-ray.recommendations.code-properties.cache :as cache]))

;; Both code segments share these thresholds. A cyclomatic complexity of 6 and 8 lines are the
;; limits for a god function, so the single method in shop exceeds both.
(def ^:private ths {:god-function-cc 6 :god-function-loc 8 :nested-complexity-of-interest 4})

;; The one method `total` runs from its signature to its closing brace, 14 lines. It nests if, for,
;; while, if and if. The innermost condition has three operands.
(def ^:private shop
  (str "public class Shop {\n  public int total(int a, int b) {\n    if (a > 0 && b > 0) {\n"
       "      for (int i = 0; i < a; i++) {\n        while (i > b) {\n          if (i > 2) {\n"
       "            if (b > 3 || a > 4 || i > 5) {\n              return i;\n            }\n"
       "          }\n        }\n      }\n    }\n    return 0;\n  }\n}\n"))

;; The properties are built through the cache first. Directives are then attached to the app-code
;; segment only, so they can act only on findings already computed there.
(def ^:private code-properties
  (update (cache/code-properties {:name "src/Shop.java"} {} {:app-code ths :test-code ths} (delay shop))
          :app-code assoc :directives [{:name "total" :rules [p/complex-method p/deep-nested-complexity]}]))

;; `total` is the only function, so waiving it for complex-method and deep-nested-complexity drops
;; both maxima to 0.
(deftest directives-waive-the-named-functions
  (let [{:keys [app-code]} (directives/apply-directives-to {} code-properties)]
    (is (not (function-rules/complex-function-exists? ths app-code)))
    (is (not (rules/nested-logic? ths app-code)))
    (is (= [0 0] [(:cc-max app-code) (get-in app-code [:nested :max-nested-complexity-depth])]))
    ;; No directive names large-method, so the long-function finding for `total` must survive.
    (testing "rules without a directive stay"
      (is (seq (:excess-long-functions app-code)))))
  ;; A brain-method waiver also resets the legacy `:cc-max` pair, which falls back to 0 and the
  ;; name "<unknown>".
  (testing "waiving brain-method refreshes the legacy complexity maximum"
    (is (= [0 "<unknown>"] ((juxt :cc-max :cc-max-name)
                            (:app-code (directives/apply-directives-to
                                        {} (assoc-in code-properties [:app-code :directives] [{:name "total" :rules [p/brain-method]}])))))))
  (testing "a project can turn directives off"
    ;; With the project flag set, the input comes back equal, directives included.
    (is (= code-properties (directives/apply-directives-to {:disable-code-health-custom-rules true} code-properties))))
  ;; The directive list is inverted into rule -> set of function names. "g" appears only under
  ;; complex-method, and "f" appears under both rules.
  (is (= {p/complex-method #{"f" "g"} p/large-method #{"f"}}
         (directives/directives->rule->fn-predicate [{:name "f" :rules [p/complex-method p/large-method]}
                                                     {:name "g" :rules [p/complex-method]}]))))
