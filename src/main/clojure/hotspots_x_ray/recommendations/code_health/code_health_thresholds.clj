;; Home of the code health threshold definitions. Required by descriptions.bumpy-roads, which uses
;; no member of it. The default thresholds are the ones on-demand scoring applies to both the app
;; code and the test code of a file, and the ones code properties fall back on for a missing key.
(ns hotspots-x-ray.recommendations.code-health.code-health-thresholds)

(def default-thresholds
  {:god-function-cc 9 :dear-god-function-cc 20 :god-function-loc 70 :dear-god-function-loc 150
   :nested-complexity-of-interest 4 :cc-mean 4 :many-functions 75 :max-fn-args 4 :max-ctor-args 5
   :large-file-loc 1000 :really-large-file-loc 2000 :gigantic-file-loc 4000 :string-fn-args-ratio 0.4
   :primive-fn-args-ratio 0.3 :lcom4-low-cohesion 4 :mean-fn-args 4 :median-fn-loc 30.0 :main-body-cc 10 :n-clones 2
   :max-consecutive-assertion-statements 3 :min-bump-nesting-level-of-interest 2
   :complex-conditional-max-branches-warning 3})
