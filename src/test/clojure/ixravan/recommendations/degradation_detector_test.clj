;; Checks that a file whose last-month score is the no-score marker is not reported as improving,
;; even with a high current score.
(ns ixravan.recommendations.degradation-detector-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.code-health-analysis :as cha]
            [ixravan.recommendations.degradation-detector :as detector]))

(deftest code-health-trend-detection
  (is (nil? (detector/improves-from :last-month {:now 9.2 :last-month cha/no-high-resolution-score}))))
