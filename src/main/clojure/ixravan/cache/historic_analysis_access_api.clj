;; Declares how callers read results of a historic analysis: per-file and aggregated code health
;; scores, parsed JSON, and result files. Supplies an implementation with no history behind it, and
;; makes that the default cache.
(ns ixravan.cache.historic-analysis-access-api)

;; With extend-via-metadata, any value carrying these function names in its metadata satisfies the
;; protocol.
(defprotocol historic-analysis-access
  :extend-via-metadata true
  (all-code-health-scores [this]
    "Returns a map with the code health scores from the historic analysis. The key is the file name,
     the values are a map with the now, month, year scores of that file.")
  (code-health-statistics [this]
    "Returns a map with the aggregated code health scores together with the corresponding sample dates.
     This is needed to calculate a fast moving code health trend")
  (json-content [this path]
    "Read and parse a json file from the historic analysis.")
  (result-file-for [this result-file-name]
    "Returns a io/file pointing to the given file name in the historic analysis results."))


;; Every method returns nil, so callers must treat nil as "no historic data".
(deftype no-historic-analysis-access []
  historic-analysis-access
  (result-file-for [_ _result-file-name] nil)
  (json-content [_ _path] nil)
  (code-health-statistics [_] nil)
  (all-code-health-scores [_] nil))



;; Builds a new instance on each call.
(defn make-default-analysis-cache []
  (no-historic-analysis-access.))
