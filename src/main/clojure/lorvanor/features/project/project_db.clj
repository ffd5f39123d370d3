;; Reads stored projects: a project row joined with its analysis configuration and group, turned
;; into the readable map by project-db-conversions, with the paths of its repositories.
(ns lorvanor.features.project.project-db
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as string]
            [lorvanor.features.project.project-db-conversions :as conversions]))

;; The left joins keep projects that have no group, with nil group_id and group_name. A project
;; assigned to more than one group comes back once per group.
(def ^:private select-projects
  (str "SELECT p.*, c.*, g.id AS group_id, g.name AS group_name FROM project p"
       " JOIN analysis_config c ON c.id = p.config"
       " LEFT JOIN project_group_assignments a ON a.project_id = p.id"
       " LEFT JOIN project_groups g ON g.id = a.group_id"))

(defn- db-project->readable
  [db-spec raw-project]
  ;; On a shared key the later map wins, so the conversions and :repo-paths override what
  ;; dissoc-project keeps.
  (merge (conversions/dissoc-project raw-project)
         (conversions/db-project->readable* raw-project)
         (conversions/delta-configuration->readable raw-project)
         (conversions/pair-programming-configuration->readable raw-project)
         (conversions/db-project->code-health-config raw-project)
         {:repo-paths (mapv :path (jdbc/query db-spec ["SELECT path FROM project_repositories WHERE project_id = ? ORDER BY path"
                                                       (:id raw-project)]))}))

(defn projects-by-ids
  [db-spec project-ids]
  ;; An empty or nil id list returns nil without querying, because IN () isn't valid SQL.
  (when (seq project-ids)
    (mapv #(db-project->readable db-spec %)
          (jdbc/query db-spec (into [(str select-projects " WHERE p.id IN ("
                                          ;; One ? per id, e.g. [3 5] gives IN (?,?), with the ids
                                          ;; added as parameters. Rows come back in id order, not
                                          ;; in the order of the input.
                                          (string/join "," (repeat (count project-ids) "?")) ") ORDER BY p.id")]
                                    project-ids)))))

(defn project-from
  "The readable project with the given id, or nil when there is none."
  [db-spec project-id]
  ;; A nil id becomes nil, which the when in projects-by-ids turns into nil.
  (first (projects-by-ids db-spec (some-> project-id vector))))
