;; Branch activity settings.
(ns evolutionary-metrics.mining.branch-activity)

(def default-lookback-weeks 4)
