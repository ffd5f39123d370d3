;; Reads the developers of a developer configuration with their aliases, one row per alias, in
;; developer order.
(ns lorvanor.features.developer.team-developer-db
  (:require [lorvanor.features.developer.team-developer-queries :as q]
            [ixravan.features.util.maps :refer [->kebab]]))

(defn aliases-for
  [db-spec dev-conf-id]
  (q/developer-aliases-by-configuration {:developer_config_id dev-conf-id}
                                        {:connection db-spec :row-fn ->kebab}))
