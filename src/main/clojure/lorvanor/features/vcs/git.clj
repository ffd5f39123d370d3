;; The git executable the instance runs: the one named in the instance_git_settings table, or
;; plain "git" from the PATH when none is set.
(ns lorvanor.features.vcs.git
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as string]))

(def default-git-client "git")

(defn specified-git-client
  [db-spec]
  (let [client (:git_client (first (jdbc/query db-spec ["SELECT git_client FROM instance_git_settings WHERE id = ?" 1])))]
    (if (string/blank? client)
      default-git-client
      client)))
