;; Builds a fresh, uniquely named directory under each root configured in env, for cloned
;; repositories and for analysis results. Each call returns a map whose flag tells whether a
;; configured root is in use.
(ns lorvanor.features.project.auto-generated-paths
  (:require [digest :as digest]
            [ixravan.analysis.paths :as paths]
            [lorvanor.config :refer [env]]
            [clojure.java.io :as io]
            [taoensso.timbre :as log]))

(defn- unique-folder-name []
  ;; Hashing a random UUID gives a 40-hex-character folder name, so each call yields a new folder.
  (digest/sha-1 (str (java.util.UUID/randomUUID))))

(defn- make-existing-path-from [root-folder-name]
  (let [f (unique-folder-name)
        p (paths/as-child-path root-folder-name f)
        ; make-parents creates every directory above the dummy child, i.e. p itself
        path-created? (io/make-parents (paths/as-child-path p "ensure_it_exists"))]
    
    ;; On failure the error is logged and nil is returned, so the map's path value is nil.
    (if path-created?
      p
      (log/errorf "Path %s couldn't be created. Make sure ixravan has permission to write to that directory or create the directory manually." p))))

(defn required-for-cloned-remotes? []
  ;; A nil or empty root both count as not configured.
  (not-empty (:ixravan-cloned-repositories-root env)))

(defn for-cloned-remotes []
  (if (required-for-cloned-remotes?)
    {:fixed_repo_roots true
     :local-path-for-remotes (make-existing-path-from (:ixravan-cloned-repositories-root env))}
    {:fixed_repo_roots false}))

(defn for-analysis-results []
  (let [p (:ixravan-analysis-results-root env)]
    (if (not-empty p)
      {:fixed_results_root true
       :analysis-destination (make-existing-path-from p)}
      {:fixed_results_root false})))
