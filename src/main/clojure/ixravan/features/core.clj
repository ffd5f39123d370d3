;; Builds the features system: reads the duct-style config files (classpath resources or files; nil
;; entries are skipped), merges the :duct.profile/base map with the maps of the active profiles,
;; resolves #duct/env lookups through duct.core.env/*env*, loads the namespace named by each
;; component key and starts the components with integrant, optionally only the keys in :ks.
(ns ixravan.features.core
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [duct.core.env :as duct.env]
            [integrant.core :as ig]))

(defn- env-value
  "#duct/env \"NAME\" or #duct/env [\"NAME\" default]"
  [v]
  (let [[env-name default] (if (vector? v) v [v])]
    (or (duct.env/*env* env-name) default)))

(defn- read-config
  [f]
  (when-let [source (and f (or (io/resource f) (let [file (io/file f)] (when (.exists file) file))))]
    (edn/read-string {:readers {'duct/env env-value 'ig/ref ig/ref}} (slurp source))))

(defn init
  [{:keys [config-files profiles ks]}]
  (let [config (apply merge (keep read-config config-files))
        config (apply merge (into {} (remove (comp #{"duct.profile"} namespace key)) config)
                      (:duct.profile/base config) (map config profiles))]
    (doseq [k (keys config) :when (namespace k)]
      (require (symbol (namespace k))))
    (if ks (ig/init config ks) (ig/init config))))
