;; Reads an analysis's hotspots CSV, tags each file with its team through the file-name-to-team
;; mapping, groups the files by team and lets candidate-selection choose each team's hotspots,
;; optionally adding files that goal queries mark as candidates. hotspots-for-team supplies the
;; file list that the recommendation and score functions look up in the persisted code health
;; details. Each public function re-reads the CSV and the mapping on every call, and no state is
;; kept between calls.
(ns ixravan.biomarkers.team-level-hotspots
  (:require [clojure.java.io :as io]
            [ixravan.biomarkers.candidate-selection :as candidate-selection]
            [ixravan.analysis.visualization.parse-analysis-results :as parse]
            [ixravan.analysis.paths :as paths]
            [ixravan.biomarkers.code-markers-analysis :as cma]
            [ixravan.code-health.persisted-code-health-details :as code-health-details]
            [ixravan.note-watch.goal-queries :as goal-queries]
            [ixravan.teams.team-mappings :as team-mappings]
            [hotspots-x-ray.recommendations.code-health-interpretations :as chi]
            [medley.core :as m]
            [semantic-csv.core :as scsv]))

;; Files whose module has no team in the mapping are removed here, so they never count toward any
;; team's hotspots.
(defn- add-team-name-via [entity-name->team all-files-with-revisions]
  (->> all-files-with-revisions
       (map (fn [{:keys [module] :as entity}]
              (assoc entity :team (entity-name->team module))))
       (remove (comp nil? :team))))

(defn- sum-hotspots-by-team [notes-candidates all-files-with-revisions-by-team]
  (mapv (fn [[team-name files]]
          (let [hotspots (mapv :module (candidate-selection/hotspots-from files))
                candidates (keep (comp (set notes-candidates) :module)
                                 files)]
            {:team team-name
             :hotspots (vec (distinct (into hotspots candidates)))}))
        all-files-with-revisions-by-team))

(defn calculate-hotspots
  "Given a seq of all files with their revisions (change frequency), partition
   the files by team to calculate the hotspots for each team.
   Also, if so requested, include files will goals that make them 'candidates' for being included among hotspots."
  ([entity-name->team all-files-with-revisions notes-candidates]
   (let [files-by-team (->> (add-team-name-via entity-name->team all-files-with-revisions)
                            (group-by :team))]
     (sum-hotspots-by-team notes-candidates files-by-team)))
  ;; With an empty candidate vector the result holds only the files chosen by candidate-selection.
  ([entity-name->team all-files-with-revisions]
   (calculate-hotspots entity-name->team all-files-with-revisions [])))

(defn- parse-hotspots-from [hotspots-file]
  (let [raw (parse/hotspots [] parse/no-visualization-filter hotspots-file)]
    ;; Rows are positional, so the first three columns are named module, revisions and loc; a
    ;; shorter row yields a map with fewer keys.
    (map (partial zipmap [:module :revisions :loc]) raw)))

(defn calculate-hotspots-from-analysis-results [{:keys [analysis-path-fn] :as context}]
  (let [all-files-with-revisions (parse-hotspots-from (analysis-path-fn paths/hotspots-csv))
        entity-name->team (team-mappings/read-mapping-of-file-name->teams context)]
    (calculate-hotspots entity-name->team all-files-with-revisions)))

(defn hotspots-for-team
  "Get the files that should be included in the hotspot list for a team.
   Note that this includes files with goals (of types that make them supervised)"
  [{:keys [analysis-path-fn] :as context}
   team]
  (let [all-files-with-revisions (parse-hotspots-from (analysis-path-fn paths/hotspots-csv))
        entity-name->team (team-mappings/read-mapping-of-file-name->teams context)
        notes-candidates (goal-queries/hotspot-candidate-code context)]
    ;; A team with no mapped files is absent from the grouping, so find-first returns nil and the
    ;; function returns an empty vector.
    (or (->> (calculate-hotspots entity-name->team all-files-with-revisions notes-candidates)
             (m/find-first #(= team (:team %)))
             :hotspots)
        [])))

(defn hotspots-in-given-files
  "Given a set of files, determine what the local hotspots are.
   The given files could represent files with goals."
  [{:keys [analysis-path-fn] :as _context}
   file-names-of-interest?]
  (let [all-files-with-revisions (parse-hotspots-from (analysis-path-fn paths/hotspots-csv))
        candidate-files (filter (comp file-names-of-interest? :module)
                                all-files-with-revisions)]
    (mapv :module
          (candidate-selection/hotspots-from candidate-files))))

(defn- recommendations-for [{:keys [analysis-path] :as context} file]
  (when-let [{:keys [score] :as details} (code-health-details/code-health-details-for analysis-path file)]
    ;; Files whose details lack a positive numeric score get no interpretation and return nil.
    (when (and (number? score) (pos? score))
      (chi/interpret-for-a-human context details))))

(defn- scores-for [{:keys [analysis-path] :as _context} file]
  (some->> file
           (code-health-details/code-health-details-for analysis-path)
           ;; some->> stops at nil details, so a file without persisted details yields nil and keep
           ;; drops it.
           (cma/as-csv-format (constantly true) (constantly false))))

(defn hotspot-recommendations-for-team
  [context team]
  (into {}
        (keep (fn [name]
                ;; Files whose recommendations are nil are left out, so the map can hold fewer
                ;; entries than the team has hotspots.
                (when-let [recommendations (recommendations-for context name)]
                  [name recommendations]))
              (hotspots-for-team context team))))

(defn hotspot-scores-for-team
  [context team]
  (keep (partial scores-for context)
        (hotspots-for-team context team)))

(defn teams-for [{:keys [analysis-path-fn] :as _context}]
  (let [file (io/file (analysis-path-fn paths/team-colors-csv))]
    ;; Without a team colors file there are no teams, and the result is empty; otherwise it is the
    ;; author column of each row.
    (if (.exists file)
      (->> (scsv/slurp-csv file)
           (map :author))
      [])))
