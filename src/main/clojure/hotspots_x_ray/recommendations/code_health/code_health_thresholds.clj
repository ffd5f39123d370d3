;; Home of the code health threshold definitions. Required by descriptions.bumpy-roads, which uses
;; no member of it, so it stays empty until a caller needs something.
(ns hotspots-x-ray.recommendations.code-health.code-health-thresholds)
