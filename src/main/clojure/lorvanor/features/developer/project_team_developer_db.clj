;; Reads the aliases that apply to a project: those of the developer configuration it uses, each as
;; {:alias git-name :name resolved-name}.
(ns lorvanor.features.developer.project-team-developer-db
  (:require [lorvanor.features.developer.team-developer-queries :as q]
            [ixravan.features.util.maps :refer [->kebab]]))

(defn aliases-for
  [db-spec project-id]
  (q/developer-aliases-by-project {:project_id project-id} {:connection db-spec :row-fn ->kebab}))
