;; Checks against the persistent database that synchronizing a project's status-badge
;; authorizations replaces the earlier set rather than adding to it, as seen by both the listing
;; and the single-badge check.
(ns lorvanor.features.project.status-badges-db-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.jdbc :as jdbc]
            [lorvanor.database.db :as db]
            [lorvanor.features.project.status-badges-db :as badges-db]))

;; Inserts an analysis_config row first so the project row can reference it, and returns the
;; project's generated key.
(defn- new-project-id [db-spec]
  (let [config-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :analysis_config {:vcs "git"})))]
    (db/auto-generated-key-from (first (jdbc/insert! db-spec :project {:name (str "badges-" (random-uuid))
                                                                        :config config-id})))))

;; Synchronizing twice leaves exactly the second requested set authorized.
(deftest synchronized-badges-are-the-authorized-ones
  (let [db-spec (db/persistent-connection)
        project-id (new-project-id db-spec)]
    (badges-db/synchronize-status-badge-authorizations db-spec project-id [:missed-goals :system-mastery])
    (badges-db/synchronize-status-badge-authorizations db-spec project-id [:system-mastery :average-code-health])
    (is (= #{:system-mastery :average-code-health}
           (set (keep :authorized (badges-db/all-status-badges db-spec project-id)))))
    (is (true? (badges-db/badge-authorized? db-spec project-id :average-code-health)))
    ;; A badge dropped by the second call reads as nil, not false.
    (is (nil? (badges-db/badge-authorized? db-spec project-id :missed-goals)))))
