;; Computes a file's code properties via mcp/of and memoizes them in the :scores cache. The key
;; combines repo URL, file name, commit sha, biomarker comment configs, the rules without scoring
;; functions, and the file's code-health version. Results are not cached when the input is missing
;; or the file version is incomplete.
(ns ^{:doc "This ns encapsulates the parts of the analysis that actually parses the code to produce a representation
   that is the basis for penalty point calculations"} hotspots-x-ray.recommendations.code-properties.cache
  (:require [ixravan.analysis.versioning :as versioning]
            [ixravan.cache.core :as cache]
            [hotspots-x-ray.recommendations.code-health.code-health-version :as code-health-version]
            [hotspots-x-ray.recommendations.module-code-properties :as mcp]))

(defn- drop-dynamic-data-from
  "We use the rules as a cache key. To make that work, we need 
   to get rid of the functions used during scoring: these will be different 
   for each run -- a poor fit for a cache key."
  [rules]
  (-> rules
      ;; Only the app-code and test-code sections lose :penalty-weight-fn; other rule data stays in
      ;; the key.
      (update :app-code dissoc :penalty-weight-fn)
      (update :test-code dissoc :penalty-weight-fn)))

(defn- code-properties-key-fn [{:keys [repo-url name sha] :as _file-details}
                               {:keys [biomarker-comment-configs] :as project}
                               ths
                               _input-ref]
  (with-meta [repo-url name sha biomarker-comment-configs (drop-dynamic-data-from ths)
              11
              ;; Any new sha or code-health version produces a different key, so stale properties
              ;; are not reused.
              (code-health-version/code-health-version-for project name)]
    {:ref-indexes #{0 1 4 3}}))

(defn code-properties
  "Calculate code-properties in a cached fn and make sure input is only realized when necessary (on cache misses)
   Also, make sure results are only cached if the input could be realized and the file version can be properly identified"
  [{:keys [repo-url name sha] :as _file-details} project ths input-ref]
  ;; input-ref is dereferenced only here, so the input is realized only when the function actually
  ;; runs.
  (if-let [input (deref input-ref)]
    (let [ret (mcp/of project name input ths)]
      ;; All three identifiers must be non-nil before the result may be cached.
      (if (and repo-url name sha)
        ret
        (cache/do-not-cache ret)))
    (cache/do-not-cache)))

(cache/memo #'code-properties :scores code-properties-key-fn)
