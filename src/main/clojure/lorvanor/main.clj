;; Starts the back end: reads the config, opens the database (creating its schema), sets up the
;; network configuration and the features system, and halts the system on shutdown.
(ns lorvanor.main
  (:require [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.features.network.network-config :as network-config]
            [lorvanor.features.system :as system]
            [taoensso.timbre :as log]))

(defn start
  []
  (db/persistent-connection)
  (network-config/init)
  (system/init)
  (log/info "Back end started; features system keys:" (keys system/*system*))
  system/*system*)

(defn -main
  [& _]
  (log/info "Reading config; database at" (:database-url config/env))
  (start)
  (.addShutdownHook (Runtime/getRuntime) (Thread. ^Runnable system/halt))
  @(promise))
