;; Technical-debt friction from code health and hotspots.
(ns ixravan.td.details.calculate-friction-test
  (:require [clojure.test :refer [deftest is testing]]
            [clojure.string :as str]
            [ixravan.td.details.calculate-friction :as friction]))

(def ^:private analysis
  {:sample-point "2026-12-01"
   :hotspots [{:module "a.clj" :revisions 30} {:module "b.clj" :revisions 10} {:module "c.clj" :revisions 1}]
   :full-code-health-values [{:file-name "a.clj" :code-health 8 :loc 100}
                             {:file-name "b.clj" :code-health 4 :loc 50}
                             {:file-name "c.clj" :code-health 0 :loc 10}]
   :hotspots-ch-at-this-point-in-time 7.5})

;; Three steps, matching the three hotspots in the sample analysis.
(def ^:private thresholds {:td-metrics-hotspotness-steps-for-friction 3})

(deftest friction-from-hotspots-and-code-health
  (is (== 32.5 (:value (friction/td-friction-is-hotspots*code-health thresholds analysis))))
  (testing "files without a valid score carry no friction"
    ;; c.clj has code health 0, which counts as no valid score, so it is left out.
    (is (= ["a.clj" "b.clj"] (map :file-name (friction/friction-by-file analysis)))))
  (testing "files without revisions have only the leading friction"
    ;; With no hotspots and a hotspot code health of 10.0, both files get 0.0 friction.
    (is (= [0.0 0.0] (map :friction (friction/friction-by-file (assoc analysis :hotspots [] :hotspots-ch-at-this-point-in-time 10.0))))))
  (testing "no hotspot code health, no friction"
    ;; A hotspot code health of 0 gives an explanatory missing value instead of a number.
    (is (str/starts-with? (:missing-value (friction/td-friction-is-hotspots*code-health
                                           thresholds (assoc analysis :hotspots-ch-at-this-point-in-time 0)))
                          "The project must have a Hotspot Code Health score")))
  (testing "too few steps on the hotspot curve"
    ;; Asking for four steps from the three hotspots gives a missing value instead of a number.
    (is (str/starts-with? (:missing-value (friction/td-friction-is-hotspots*code-health
                                           {:td-metrics-hotspotness-steps-for-friction 4} analysis))
                          "Not enought commit activity"))))
