;; Serves code health biomarker data for an analysis that already exists. It rebuilds the analysis
;; context from the stored results path. For a single file, it reads the pre-calculated markers or,
;; if there are none, scores the file on demand. The markers then become a presentation map of
;; scores, raw details and recommendations, and each recommendation gets mined refactoring examples
;; for the file's language. Hotspot recommendations and scores are served system-wide, or only for
;; a team's hotspots when a non-empty team is given.
(ns lorvanor.features.biomarkers.biomarkers-feature
  (:require [ixravan.features.util.url :as url]
            [hotspots-x-ray.recommendations.code-health-analysis :as cha]
            [hotspots-x-ray.recommendations.code-health-interpretations :as chi]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as penalty-types]
            [lorvanor.features.analysis.analysis-feature :as analysis-feature]
            [lorvanor.features.code-improvements.core :as code-improvements]
            [ixravan.analysis.analysis-context-builder :as analysis-context-builder]
            [ixravan.biomarkers.team-level-hotspots :as team-level-hotspots]
            [ixravan.code-health.queries :as code-health-queries]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]
            [taoensso.timbre :as log]
            [lorvanor.features.plugins.core :as plugins]
            [lorvanor.features.project.project-feature :as project-feature]
            [ixravan.biomarkers.code-markers-analysis :as code-markers-analysis]
            [lorvanor.features.vcs.git :as vcs]
            [lorvanor.features.code-comments-analysis.code-comments-feature :as code-comments]
            [ixravan.mining.age-time-now :as age-mining]
            [ring.util.codec :as ring-codec]))

(defn supported-file-types
  []
  ;; Copies the supported extension types into a vector.
  (vec cha/supported-file-extension-types))

(defn- all-markers-for
  [{:keys [analysis-path-fn]}]
  ;; Reads the stored bio-marker details JSON, so the context must carry analysis-path-fn, as built
  ;; by recreate-analysis-context-from.
  (let [path (analysis-path-fn paths/code-bio-marker-details-json)]
    (json/read path)))

(defn- make-source-code-url-fn
  [hotspot-name]
  ;; The returned fn gives nil for an item without a line number, so such recommendations get no
  ;; link; for example, line-number 42 in hotspot "src/a.clj" yields a source-code URL with entity
  ;; "src/a.clj" and line-number 42 as query params.
  (fn [{:keys [line-number]}]
    (when line-number
      (url/parts->url {:path ["source-code"]
                       :query-params {"entity" hotspot-name
                                      "line-number" line-number}}))))

(defn get-refactorings
  [project-id improvement-type language]
  ;; Large-method recommendations never get refactoring examples, and a nil language also yields
  ;; nil.
  (let [skip-types #{penalty-types/large-method}]
    (when (and
           language
           (not (contains? skip-types improvement-type)))
      (code-improvements/code-improvements-by-project-and-type project-id improvement-type language))))

(defn- add-refactorings
  "Find mined code improvements that we can present alongside the other recommendations
  for a particular code smell, as refactoring inspiration that can be made to improve code health."
  [project-id language recommendations]
  ;; map is lazy, so the refactoring lookups run only when the :recommendations seq is realized;
  ;; the recommendation's :title serves as the improvement type.
  (map
   (fn [recommendation]
     (assoc recommendation
            :refactorings
            (get-refactorings project-id (:title recommendation) language)))
   recommendations))

(defn- ->presentation
  [context project-id source-code-url-fn {:keys [high-resolution-score last-month-high-resolution-score last-year-high-resolution-score] :as markers} extensions hotspot-name]
  {:score (:score markers)
   :high-resolution-score high-resolution-score
   :last-month-high-resolution-score last-month-high-resolution-score
   :last-year-high-resolution-score last-year-high-resolution-score
   :raw-details (map (fn [[k v]] (str k ": " v)) (:details markers))
   :recommendations (add-refactorings project-id
                                      ;; The language is derived from the file name and decides
                                      ;; which mined refactorings can match.
                                      (chi/filename->language hotspot-name)
                                      (chi/code-review-ui-recommendations-for context source-code-url-fn markers extensions hotspot-name))})

(defn- code-comments-biomarker-config-for
  [{:keys [code-comments-biomarker-config] :as _p}]
  ;; With no comment patterns configured, this yields an empty map, so the merge in
  ;; calculate-code-health-on-demand leaves the project unchanged.
  (if (some? code-comments-biomarker-config)
    {:biomarker-comment-configs (map code-comments/split-code-comment-pattern-into-regex-and-name code-comments-biomarker-config)}
    {}))

(defn- last-commit-time-from-analysis
  "Sometimes we analyse code that hasn't been touched for months. In such scenarios, the
   time of the last commit makes a good time reference for trends."
  [git-client path-maker-fn analysis-time]
  ;; Passes the analysis's technical VCS log path and the analysis time, with :age-is-last-commit
  ;; set so that the last commit time can serve as the age reference.
  (age-mining/age-reference-time
   {:age-is-last-commit true}
   {:evo-log (path-maker-fn paths/technical-vcs-log)}
   analysis-time
   git-client))

(defn- calculate-code-health-on-demand
  "Calculate the biomarkers on demand. This might take some time
   from a run time perspective."
  [db-spec project-id analysis-id {:keys [analysis-path-fn] :as context} hotspot-name]
  ;; :calculate-code-biomarkers is forced to true on the merged project, so scoring is requested
  ;; whatever the stored project setting is.
  (let [project (project-feature/get-project-resolved-for-analysis db-spec project-id)
        git-client (vcs/specified-git-client db-spec)
        resolved-project (merge project (code-comments-biomarker-config-for project) {:calculate-code-biomarkers true})
        analysis-time (:analysis-time (analysis-feature/get-analysis-by-id db-spec project-id analysis-id))
        on-demand-context (merge context
                                 {:age-time-now (last-commit-time-from-analysis git-client analysis-path-fn analysis-time)
                                  :git-client git-client})]
    (log/debug "Code review on demand, " hotspot-name)
    ;; Only one name is scored, so first picks that file's result, or nil if nothing came back.
    (first (code-markers-analysis/score-when-configured on-demand-context resolved-project [hotspot-name]))))

(defn recreate-analysis-context-from
  [db-spec project-id analysis-id]
  ;; Returns nil when the analysis has no results path.
  (when-let [analysis-path (analysis-feature/results-path-for db-spec project-id analysis-id)]
    ;; The path fn is a partial over the results directory, so names such as
    ;; paths/technical-vcs-log resolve inside this analysis; the raw directory is also kept under
    ;; :analysis-path.
    (assoc (analysis-context-builder/build-context-for-existing-analysis (partial paths/make-analysis-path-to analysis-path))
           :analysis-path analysis-path)))

(defn recommendations-for
  "Fetches the pre-calculated biomarkers or calculates them on-demand, and then
   makes them presentable and add recommendations from extensions.

   When Full Scan is enabled, we will always have a pre-calculated result. Without that option, we
   still need the on-demand calculation."
  [db-spec project-id analysis-id hotspot-name]
  (let [project (project-feature/get-project-resolved-for-analysis db-spec project-id)
        context (recreate-analysis-context-from db-spec project-id analysis-id)
        source-code-url-fn (make-source-code-url-fn hotspot-name)
        code-health-lookup (code-health-queries/make-code-health-details-lookup context)
        biomarkers (or
                    (code-health-lookup hotspot-name)
                    (calculate-code-health-on-demand db-spec project-id analysis-id context hotspot-name))
        extensions (plugins/virtual-code-reviewer-extensions db-spec project)]
    (->presentation context project-id source-code-url-fn biomarkers extensions hotspot-name)))

(defn ->human-readable
  [context markers]
  (into {}
        (map
         (fn [marker]
           (let [name (:name marker)]
             [name (chi/interpret-for-a-human context marker)]))
         ;; Only markers whose :calculated is exactly false are dropped; a missing :calculated is
         ;; nil, false? rejects it, and so the marker is kept. The result maps each marker :name to
         ;; its human interpretation.
         (->> markers :markers (remove #(false? (:calculated %)))))))

(defn- recommendations-for-all-biomarkers
  [context]
  (let [all-markers (all-markers-for context)]
    (->human-readable context all-markers)))

(defn hotspot-recommendations-by-file
  "Get the recommendation for all hotspots, 
   or when a team is specified, for that teams hotspots"
  [db-spec project-id analysis-id team]
  (let [context (recreate-analysis-context-from db-spec project-id analysis-id)]
    ;; empty? is true for both nil and "", and either selects the system-wide recommendations.
    (if (empty? team)
      (recommendations-for-all-biomarkers context)
      (team-level-hotspots/hotspot-recommendations-for-team context team))))

(defn hotspot-scores
  "Get the scores for all hotspots, 
   or when a team is specified, for that teams hotspots"
  [db-spec project-id analysis-id team]
  (let [{:keys [analysis-path-fn] :as context} (recreate-analysis-context-from db-spec project-id analysis-id)]
    ;; Same team rule as above; system-level scores are read straight from the analysis files
    ;; through analysis-path-fn.
    (if (empty? team)
      (code-health-queries/system-level-hotspots-code-health-scores analysis-path-fn)
      (team-level-hotspots/hotspot-scores-for-team context team))))

(defn recommendations-for-architectural-component
  "`component-markers` should be the parsed json output from an
  archibiomarker result file."
  [context component-markers]
  ;; Uses the same interpretation as the all-hotspots path, so the parsed input must hold its
  ;; markers under :markers.
  (->human-readable context component-markers))

(defn teams
  [db-spec project-id analysis-id]
  (let [{:keys [analysis-path-fn] :as context} (recreate-analysis-context-from db-spec project-id analysis-id)]
    ;; Teams are resolved from the rebuilt context of this analysis.
    (team-level-hotspots/teams-for context)))
