;; Checks that ->code-health maps an input of 23 to 5, within 0.001 either side.
(ns hotspots-x-ray.recommendations.code-health.code-health-score-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.code-health.code-health-score :as score]))

(deftest penalty-points-to-code-health
  (is (< 4.999 (score/->code-health 23) 5.001)))
