;; Status of a value against red and yellow thresholds.
(ns ixravan.presentation.health)

(def health-threshold-for-red 4)
(def health-threshold-for-yellow 8)

(defn val->status
  "Below red is :bad, below yellow :normal, otherwise :good; no number gives nil."
  [v red yellow]
  (when (number? v)
    (cond (< v red) :bad
          (< v yellow) :normal
          :else :good)))
