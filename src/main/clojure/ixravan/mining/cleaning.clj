;; Helpers that tolerate empty data while mining.
(ns ixravan.mining.cleaning)

(defn safe-max
  "The largest value, or 0 when there are none."
  [xs]
  (if (seq xs) (apply max xs) 0))
