(ns hotspots-x-ray.recommendations.code-health.code-health-score-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.code-health.code-health-score :as score]))

(deftest penalty-points-to-code-health
  (is (= 10.0 (double (score/->code-health 0))))
  (is (< 4.999 (score/->code-health 23) 5.001))
  (is (< 1.0 (score/->code-health 500) 1.01)))
