;; Checks delta reviews of a Java method that grows between two versions. Every describer
;; registered on api/change-details must give a spec-valid finding, and the complex-method finding
;; must describe the rise in cyclomatic complexity. The change type must follow the old and new
;; penalty points. It also checks the legacy review format built from such findings. Both versions'
;; code properties are computed once, when the namespace loads.
(ns hotspots-x-ray.recommendations.code-health.delta-reviewer-test
  (:require [clojure.spec.alpha :as s]
            [clojure.test :refer [deftest is testing]]
            [hotspots-x-ray.recommendations.code-health.delta-reviewer :as reviewer]
            [hotspots-x-ray.recommendations.code-health.legacy-delta-format :as legacy]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.specs :as specs]
            [hotspots-x-ray.recommendations.code-properties.cache :as cache]
            [hotspots-x-ray.recommendations.code-properties.core :as properties]))

;; The same thresholds are used for app and test code; god-function-cc 6 is the threshold the
;; complex-method finding reports.
(def ths {:god-function-cc 6 :dear-god-function-cc 20 :god-function-loc 70 :dear-god-function-loc 150
          :nested-complexity-of-interest 4 :cc-mean 4 :many-functions 20 :max-fn-args 4 :max-ctor-args 5
          :large-file-loc 300 :really-large-file-loc 600 :gigantic-file-loc 1000 :string-fn-args-ratio 0.4
          :primive-fn-args-ratio 0.3 :lcom4-low-cohesion 4 :mean-fn-args 4 :median-fn-loc 30.0 :main-body-cc 10})

;; extra is spliced inside the for loop, before the inner if; with "" the method keeps its base
;; shape.
(defn- shop [extra]
  (str "public class Shop {\n  public int total(int a, int b) {\n    if (a > 0 && b > 0) {\n"
       "      for (int i = 0; i < a; i++) {\n" extra
       "        if (i > b || a > 4 || i > 5) {\n          return i;\n        }\n      }\n    }\n    return 0;\n  }\n}\n"))

(defn- code-of [src cohesion]
  (-> (cache/code-properties {:name "src/Shop.java"} {} {:app-code ths :test-code ths} (delay src))
      properties/app-code-properties
      ;; Only the app-code part is kept, and :cohesion is set by hand (4 old, 5 new) instead of
      ;; being measured.
      (assoc :cohesion cohesion)))

;; The new version adds an if and a while inside the loop, which takes total from 7 to 9 in
;; cyclomatic complexity. Penalty points 1 and then 2 make this base context a degradation.
(def context {:ths ths
              :old-code (code-of (shop "") 4)
              :new-code (code-of (shop "        if (i > 1) { a++; }\n        while (a > b) { a--; }\n") 5)
              :old-pp 1 :new-pp 2})

(deftest delta-review-of-each-category
  (testing "every describer gives a valid finding"
    ;; Walks every dispatch value of the change-details multimethod, so a newly registered
    ;; describer is covered without editing the test.
    (doseq [category (keys (methods api/change-details))]
      (is (s/valid? ::specs/review-finding (reviewer/review-delta context category)) category)))
  (let [{:keys [change-type change-details threshold]} (reviewer/review-delta context p/complex-method)]
    (is (= ["degraded" 6] [change-type threshold]))
    (is (= ["total increases in cyclomatic complexity from 7 to 9, threshold = 6"] (map :description change-details))))
  ;; Missing old points read as introduced, missing new points as fixed, and new points below old
  ;; (0 against 1) as improved.
  (testing "the change type follows the penalty points"
    (is (= "introduced" (:change-type (reviewer/review-delta (dissoc context :old-pp) p/overall-code-complexity))))
    (is (= "fixed" (:change-type (reviewer/review-delta (dissoc context :new-pp) p/overall-code-complexity))))
    (is (= "improved" (:change-type (reviewer/review-delta (assoc context :new-pp 0) p/overall-code-complexity))))))

;; Findings are grouped into :degraded and :improved strings. A degraded finding carries its
;; details and "getting worse"; a fixed one lands under :improved as "no longer an issue"; disabled
;; rules pass through.
(deftest legacy-format-of-a-review
  (is (= {:degraded ["Complex Method : total increases in cyclomatic complexity from 7 to 9, threshold = 6 - getting worse"]
          :improved ["Overall Code Complexity - no longer an issue"]
          :disabled-rules ["Large Method"]}
         (legacy/->legacy-review-format
          {:findings [(reviewer/review-delta context p/complex-method)
                      (reviewer/review-delta (dissoc context :new-pp) p/overall-code-complexity)]
           :disabled-rules ["Large Method"]})))
  ;; With no findings both lists are empty, and an empty disabled-rules list leaves that key out.
  (is (= {:degraded [] :improved []} (legacy/->legacy-review-format {:findings [] :disabled-rules []}))))
