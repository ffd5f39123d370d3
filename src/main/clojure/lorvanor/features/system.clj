;; Keeps one process-wide features system in a dynamic var, built from the bundled duct config plus
;; an optional extra file with env lookups routed through the service config, and halted then reset
;; to nil.
(ns lorvanor.features.system
  (:refer-clojure :exclude [keys])
  (:require [lorvanor.config :as config]
            [ixravan.features.core :as features]
            [duct.core.env :as duct.env]
            [integrant.core :as ig]
            [medley.core :as m]))

(defonce ^:dynamic *system*   nil)

(defn init*
  "initialize the features components described in config-file"
  [extra-config-f profiles & keys]
  ;; Env names are turned into keywords before lookup in config/env.
  (binding [duct.core.env/*env* (comp config/env keyword)]
    (features/init (m/assoc-some {:config-files ["lorvanor/duct.edn" extra-config-f]
                                  :profiles     profiles}
                                 :ks (seq keys)))))
(defn init
  "initialize the features components described in config-file"
  []
  (alter-var-root #'*system* (fn [_] (init* nil [:duct.profile/prod]))))

(defn halt
  "halt the features components"
  []
  ;; the halted system is dropped so the var ends up nil
  (alter-var-root #'*system* (fn [system] (some-> system ig/halt! (and nil)))))
