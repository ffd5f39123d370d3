;; Bumpy roads, complex conditionals, deepest nesting and knowledge islands.
(ns hotspots-x-ray.recommendations.code-health.smells.smells-test
  (:require [clojure.test :refer [deftest is testing]]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.code-health.smells.complex-conditionals :as complex-conditionals]
            [hotspots-x-ray.recommendations.code-health.smells.nested-complexity :as nested-complexity]
            [hotspots-x-ray.recommendations.code-health.social.knowledge-islands :as knowledge-islands]
            [hotspots-x-ray.recommendations.code-properties.cache :as cache]
            [hotspots-x-ray.recommendations.code-properties.core :as properties]))

;; One block is seven lines: two nested ifs, with a three-operand condition in the inner one.
(def ^:private block "    if (a > 1) {\n      if (b > 2 && a > 3 || b > 4) {\n        a++;\n        b++;\n      }\n    }\n    a = b;\n")

;; The method `bumpy` repeats `block` n times inside one class. `:god-function-loc` is raised to 70
;; so that length alone adds no finding.
(defn- road [n-blocks]
  (let [ths {:god-function-loc 70}]
    (properties/app-code-properties
     (cache/code-properties {:name "src/Road.java"} {} {:app-code ths :test-code ths}
                            (delay (str "class Road {\n  void bumpy(int a, int b) {\n"
                                        (apply str (repeat n-blocks block)) "  }\n}\n"))))))

(deftest bumpy-roads-from-code-properties
  (let [stats (road 3)]
    (is (= {:bumps 3 :bump-locs 6 :name "bumpy" :start-line 2 :end-line 24} (get-in stats [:bumps :worst-bump])))
    (is (rules/bumpy-road? {} stats))
    ;; One function with three bumps counts as a bumpy road and costs a 0.5 penalty.
    (is (= 0.5 (bumpy-road/penalties-for {} stats))))
  (testing "a single bump is no bumpy road"
    ;; One block yields one bump, which fails the bumpy-road rule and scores 0.
    (is (not (rules/bumpy-road? {} (road 1))))
    (is (= 0 (bumpy-road/penalties-for {} (road 1)))))
  (testing "penalties are capped per severity"
    ;; Ten functions with small bumps would add up to more, but the penalty stops at 4. `==`
    ;; accepts 4 as any numeric type.
    (is (== 4 (bumpy-road/penalties-for {} {:bumps {:worst-bump {} :fns-with-small-bumps 10}})))))

(deftest complex-conditionals-above-the-language-threshold
  ;; Function f has conditionals with 3 and 2 branches, and g has one with 2, so the default
  ;; threshold separates them.
  (let [fns [{:name "f" :start-line 10 :complex-conditionals [{:start-line 2 :end-line 2 :branches 3}
                                                              {:start-line 4 :end-line 4 :branches 2}]}
             {:name "g" :start-line 30 :complex-conditionals [{:start-line 1 :end-line 1 :branches 2}]}]]
    ;; With the default threshold only the 3-branch conditional counts, so only f is reported.
    (is (= ["f"] (map :name (:complex-conditionals (complex-conditionals/relevant-complex-conditionals {} fns)))))
    (is (= [3] (map :branches (:details (first (:complex-conditionals (complex-conditionals/relevant-complex-conditionals {} fns)))))))
    ;; A warning threshold of 4 lifts the bar above every conditional here, so none remain.
    (is (empty? (:complex-conditionals (complex-conditionals/relevant-complex-conditionals
                                        {:options {:complex-conditional-max-branches-warning 4}} fns))))))

(deftest deepest-nesting-goes-into-the-properties
  ;; The deepest function's depth and name are taken, while keys already in the map, such as the
  ;; global-scope value, stay.
  (is (= {:max-nested-in-global-scope 1 :max-nested-complexity-depth 5 :max-nested-complexity-depth-name "deep"}
         (nested-complexity/persist-max-nested-in [{:name "deep" :nested-complexity 5} {:name "flat" :nested-complexity 1}]
                                                  {:max-nested-in-global-scope 1})))
  ;; With no functions, the name falls back to "<unknown>".
  (is (= "<unknown>" (:max-nested-complexity-depth-name (nested-complexity/persist-max-nested-in [] {})))))

(deftest knowledge-islands-in-complex-code
  (let [ths {:knowledge-loss-for-former-contributors-warning 50 :ownership-for-one-developer-warning 80}]
    ;; Code health 3, knowledge loss 60 at or above 50, and ownership 90: this is complex code left
    ;; by former contributors.
    (is (knowledge-islands/complex-code-by-former-contributors? 3 ths {:knowledge-loss 60 :ownership 90}))
    (testing "the former-contributor case excludes the one-developer case"
      ;; When the knowledge loss passes its warning, the one-developer rule stays quiet. It fires
      ;; with loss 10 and the same ownership.
      (is (not (knowledge-islands/complex-code-by-one-developer? 3 ths {:knowledge-loss 60 :ownership 90})))
      (is (knowledge-islands/complex-code-by-one-developer? 3 ths {:knowledge-loss 10 :ownership 90})))
    (testing "healthy or unscored code is no island"
      ;; A score of 5, or of 0, does not count as complex code here.
      (is (not (knowledge-islands/complex-code-by-former-contributors? 5 ths {:knowledge-loss 60})))
      (is (not (knowledge-islands/complex-code-by-one-developer? 0 ths {:knowledge-loss 10 :ownership 90}))))
    ;; Low knowledge loss together with ownership above 80 means an active main developer wrote
    ;; most of the code.
    (is (knowledge-islands/majority-of-code-by-active-main-developer? ths {:knowledge-loss 10 :ownership 90}))))
