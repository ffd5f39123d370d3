;; The penalty points that the function rules scale and clamp against: the penalty at a
;; threshold (high-*), the ceilings (max-*) and the floors (min-*).
(ns hotspots-x-ray.recommendations.code-health.specific-scores.penalty-ranges)

(def high-cc-penalty 6)
(def max-cc-penalty 8)
(def max-cc-penalty-for-multiple-functions 10)

(def high-loc-penalty 4)
(def lower-loc-penalty 2)
(def max-loc-penalty 6)

(def min-penalty-for-long-and-complex-functions 1)

(def min-penalty-for-complex-conditional 1)
(def max-penalty-for-complex-conditional 2)

(def min-penalty-for-embedded-code-block 1)
(def max-penalty-for-embedded-code-block 4)
