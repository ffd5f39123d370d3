;; Rounding and percentage helpers shared by the metrics.
(ns evolutionary-metrics.analysis.math)

(defn as-percentage [v]
  (* 100.0 v))

(defn floor-with-precision [n-decimals v]
  (let [scale (Math/pow 10 n-decimals)]
    (/ (Math/floor (* (double v) scale)) scale)))

(defn ratio->centi-float-precision [v]
  (/ (Math/round (* 100.0 v)) 100.0))
