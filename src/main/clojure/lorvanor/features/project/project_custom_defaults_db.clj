;; The project whose analysis settings serve as the defaults of new projects, when one is chosen.
(ns lorvanor.features.project.project-custom-defaults-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn get-source-project-id
  [db-spec]
  (:source_project_id (first (jdbc/query db-spec ["SELECT source_project_id FROM project_custom_defaults WHERE id = ?" 1]))))
