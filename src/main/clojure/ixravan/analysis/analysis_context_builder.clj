;; Builds the context maps that analyses run within, so that code health work honours a project's
;; overridden rules. One path, for existing results, reads the stored rule configuration back
;; through a path function. The full-analysis path resolves the rule sets, mines the Git logs and
;; saves a signature of the rule configuration. It then merges logs, parameters and derived
;; settings into one map and persists the rules using that finished context.
(ns ixravan.analysis.analysis-context-builder
  (:require [clojure.spec.alpha :as s]
            [ixravan.analysis.closed-maat-proxy :as maat]
            [ixravan.analysis.specs :as specs]
            [ixravan.pm-data.specs :as pm-specs]
            [ixravan.queries.analysis-results :as analysis-results]
            [hotspots-x-ray.recommendations.language-specific-biomarker-rules :as code-health-rules]
            [ixravan.analysis.data-miner :as data-miner]
            [ixravan.errors.reporting-policy :as p]
            [hotspots-x-ray.recommendations.code-health.user-configureable-rules :as user-configureable-code-health-rules]
            [ixravan.analysis.paths :as paths]
            [taoensso.timbre :as log]))

(defn build-context-for-existing-analysis
  "Some features like the virtual code review and reports access existing analysis results. All code health
   related functions done on-demand needs to execute within this context in order to respect overriden
   code health rules."
  [analysis-path-fn]
  ;; The stored `:rules` entry is exposed as `:code-health-custom-rules`, the same key the
  ;; full-analysis context uses, so on-demand code sees one shape.
  (let [{global-code-health-custom-rules :global-code-health-custom-rules
         rules :rules} (user-configureable-code-health-rules/read-from analysis-path-fn)]
    {:analysis-path-fn analysis-path-fn
     :global-code-health-custom-rules global-code-health-custom-rules
     :code-health-custom-rules rules}))

(defn build-context-for-full-analysis!
  "The full analysis runs withing this context. In addition to different analysis properties (result paths, time of analysis, etc.),
   the context also contains the mined Git logs."
  [analysis-path
   {:keys [analysis-start-date complete-history-for-social] :as project}
   {:keys [git-client] :as analysis-params}
   pm-data-coll
   time-now
   analysis-version]
  (log/infof "Mining data using Git client '%s'." git-client)
  ;; Resolves names as children of `analysis-path`; this same function is handed to warning
  ;; reporting, signature persistence and result lookup.
  (let [analysis-path-fn (partial paths/as-child-path analysis-path)
        code-health-custom-rules (user-configureable-code-health-rules/known-rule-sets
                                  ;; Warnings about the project's rule sets are reported against
                                  ;; this analysis's result paths.
                                  (partial p/report-warning {:analysis-path-fn analysis-path-fn})
                                  project)
        logs (data-miner/mine-logs analysis-path analysis-path-fn project analysis-params pm-data-coll time-now)
        optional-hotspot-prioritization-fn (get project :hotspot-prioritization-fn)
        hotspot-prioritization-context (if (some? optional-hotspot-prioritization-fn)
                                         {:hotspot-prioritization-fn optional-hotspot-prioritization-fn}
                                         {})]
    ;; The signature is computed from only the path function and the resolved rule sets, not from
    ;; the mined logs.
    (code-health-rules/persist-code-health-config-signature
     project
     {:analysis-path-fn analysis-path-fn
      :code-health-custom-rules code-health-custom-rules})
    ;; `merge` lets later maps win, so the explicit entries below override any same-named keys from
    ;; the logs, the analysis params or the prioritization map. `:hotspot-prioritization-fn` is
    ;; present only when the project supplies one.
    (let [context (merge 
                   logs
                   analysis-params
                   hotspot-prioritization-context
                   {:analysis-path analysis-path
                    :analysis-path-fn analysis-path-fn
                    :analysis-version analysis-version
                    :analysis-start-date analysis-start-date
                    :time-now time-now
                    :code-health-custom-rules code-health-custom-rules
                    :code-maat-params (-> (maat/project->closed-maat-parameters project)
                                          ;; Ages in the Code Maat parameters use the reference
                                          ;; time taken from the mined logs rather than `time-now`.
                                          (assoc :age-time-now (:age-time-now logs))
                                          (assoc :complete-history-for-social complete-history-for-social))
                    :file->current-version (analysis-results/make-file->current-version-from analysis-path-fn)})]
      ;; Runs only after the whole context exists, so persistence sees every merged entry.
      (user-configureable-code-health-rules/persist-within project context)
      context)))

;; The argument and return specs are checked only when the function is instrumented.
(s/fdef build-context-for-full-analysis!
  :args (s/cat :analysis-path ::specs/filename
               :project ::specs/project
               :analysis-params ::specs/analysis-context-params
               :pm-data ::pm-specs/pm-data-coll
               :time-now ::specs/time-now
               :analysis-version ::specs/analysis-version)
  :ret ::specs/analysis-context)
