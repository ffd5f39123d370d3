;; Projects as the analysis uses them.
(ns lorvanor.features.project.project-feature
  (:require [lorvanor.features.project.project-db :as project-db]
            [lorvanor.features.project.project-defaults :as project-defaults]))

(defn get-project-resolved-for-analysis
  "The stored project with every analysis setting it leaves open filled in from the defaults."
  [db-spec project-id]
  ;; some-> stops at nil, so an unknown id returns nil and no defaults are applied to nil.
  (some-> (project-db/project-from db-spec project-id)
          project-defaults/add-project-analysis-config-defaults))
