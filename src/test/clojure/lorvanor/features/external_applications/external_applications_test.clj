;; Checks that an application path can only be set once a row for that application exists.
(ns lorvanor.features.external-applications.external-applications-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.database.db :as db]
            [lorvanor.features.external-applications.external-applications-db :as applications-db]
            [lorvanor.features.external-applications.external-applications-feature :as applications]))

;; A path is set only for a known application; upserting adds it, then setting replaces it.
(deftest application-paths-are-upserted-and-read
  ;; A random application name keeps earlier runs from having made it known.
  (let [db-spec (db/persistent-connection)
        application (str "app-" (random-uuid))]
    (is (nil? (applications/get-path-for db-spec application)))
    ;; For an unknown application set-path-for stores nothing and returns false.
    (is (false? (applications/set-path-for db-spec application "/usr/bin/none")))
    ;; The upsert creates the row that the next set-path-for then replaces.
    (is (true? (applications-db/upsert-path-for db-spec application "/usr/bin/git")))
    (is (true? (applications/set-path-for db-spec application "/opt/git/bin/git")))
    (is (= "/opt/git/bin/git" (applications/get-path-for db-spec application)))))
