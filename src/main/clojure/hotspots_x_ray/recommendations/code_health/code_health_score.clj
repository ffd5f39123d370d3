;; Converts penalty points to a code health score by exponential decay, with the decay rate derived
;; from the calibration constants.
(ns ^{:doc "This ns encapsulates the relation between penalty points and code health score"} hotspots-x-ray.recommendations.code-health.code-health-score
  (:require [clojure.math :refer [exp log]]
            [evolutionary-metrics.analysis.math :as emath]))

;; The penalty points (pp) for which the code health score is calibrated
(def ^:const calibrated-pp 23)

(def ^:const calibrated-score 5.0)

;; Decay rate 'k' such that we get calibrated-score for calibrated-pp.
(def ^:const decay-rate
  ;; Solving 5 = 1 + 9e^(-23k) gives k = ln(9/4)/23, about 0.0353.
  (/ (- (log (/ (- calibrated-score 1) 9))) calibrated-pp))

(defn ->code-health
  "Uses an exponential decay model for going from penalty points [0,∞) to code health score (1,10]:
   
              - kx
   y = 1 + 9 e
   
   The decay rate (k) is set to get the calibrated score correct."
  [pp]
  ;; Zero points give 10, and larger point counts approach 1 without reaching it.
  (+ 1 (* 9 (exp (- (* decay-rate pp))))))
