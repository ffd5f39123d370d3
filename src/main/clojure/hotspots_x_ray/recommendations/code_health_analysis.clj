;; The entry points of a file's code health analysis that its callers read: the sentinel stored
;; when a file has no high-resolution score, and the file extensions the analysis supports.
(ns hotspots-x-ray.recommendations.code-health-analysis
  (:require [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

;; A zero score means "no score": the trend readers treat 0 as missing.
(def no-high-resolution-score 0)

(def supported-file-extension-types (sort (supported-languages/supported-extensions)))
