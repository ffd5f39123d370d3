;; Detects modules too small for the ratio and mean based rules: with few functions or few
;; arguments a single function swings the measure.
(ns hotspots-x-ray.recommendations.code-health.size-detectors)

(def ^:private few-functions-limit 3)
(def ^:private few-arguments-limit 4)

;; Stats without :n-functions (older results) don't count as few.
(defn few-functions? [_ths {:keys [n-functions] :as _stats}]
  (and n-functions
       (< n-functions few-functions-limit)))

(defn few-arguments? [_ths n-args]
  (< n-args few-arguments-limit))
