;; Service configuration: the bundled lorvanor/config.edn, then the edn file named by the
;; IXRAVAN_CONFIG environment variable, then the environment itself (IXRAVAN_ANALYSIS_RESULTS_ROOT
;; is read as :ixravan-analysis-results-root); later sources win. Feature flags are the
;; :feature-flags map of the config, each switched on or off.
(ns lorvanor.config
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.string :as string]))

(defn- env-key
  [env-name]
  (-> env-name string/lower-case (string/replace "_" "-") keyword))

(defn- read-edn
  [source]
  (some-> source slurp edn/read-string))

(def env
  (merge (read-edn (io/resource "lorvanor/config.edn"))
         (some-> (System/getenv "IXRAVAN_CONFIG") io/file read-edn)
         (into {} (map (fn [[k v]] [(env-key k) v])) (System/getenv))))

(def support-link (:support-link env))

(defn feature-flags
  []
  (:feature-flags env))

(defn ff-on?
  [flag]
  (boolean (get (feature-flags) flag)))

(defn feature-flags->js-props
  "The flags as a JavaScript object literal for the views, e.g. {enableUserpilot: true}."
  [feature-flags]
  (str "{"
       (string/join ", " (for [[k v] feature-flags]
                           (str (string/replace (name k) #"-(\w)" #(string/upper-case (second %))) ": " (boolean v))))
       "}"))
