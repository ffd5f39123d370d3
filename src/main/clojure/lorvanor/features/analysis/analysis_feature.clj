;; The stored analyses of a project: when each ran and the directory holding its results, kept in
;; the project_analyses table.
(ns lorvanor.features.analysis.analysis-feature
  (:require [clojure.java.jdbc :as jdbc]
            [clj-time.coerce :as time-coerce]))

(defn get-analysis-by-id
  "The analysis as {:id :project-id :analysis-time :dir}, or nil when the project has no such analysis."
  [db-spec project-id analysis-id]
  (when-let [{:keys [id project_id analysis_time dir]}
             (first (jdbc/query db-spec ["SELECT id, project_id, analysis_time, dir FROM project_analyses WHERE project_id = ? AND id = ?"
                                         project-id analysis-id]))]
    {:id            id
     :project-id    project_id
     :analysis-time (time-coerce/from-sql-time analysis_time)
     :dir           dir}))

(defn results-path-for
  [db-spec project-id analysis-id]
  (:dir (get-analysis-by-id db-spec project-id analysis-id)))
