;; Checks stored version information, which the test clears with delete-all before inserting, and
;; per-user acknowledgements of a version notification.
(ns lorvanor.features.version-information.db-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.database.db :as db]
            [lorvanor.features.version :as version]
            [lorvanor.features.version-information.db :as version-db]))

;; The stored version information is replaced as a whole, and acknowledgements are per
;; provider, username and version.
(deftest version-information-is-stored-and-acknowledged
  ;; The random username keeps acknowledgements left by earlier runs from matching.
  (let [db-spec (db/persistent-connection)
        user {:provider "ldap" :username (str "u-" (random-uuid)) :version "5.2.1"}]
    (version-db/delete-all db-spec)
    (version-db/insert-data db-spec {:latest-version "5.3.0" :minimal-version "4.0.0"})
    ;; A field left out of the insert reads back as nil.
    (is (= {:latest-version "5.3.0" :latest-stable-version nil :minimal-version "4.0.0"}
           (version-db/get-data db-spec)))
    (version-db/delete-all db-spec)
    (is (nil? (version-db/get-data db-spec)))
    (is (false? (version-db/user-notification-acknowledged? db-spec user)))
    (version-db/insert-user-acknowledged-version db-spec user)
    (is (true? (version-db/user-notification-acknowledged? db-spec user)))
    (is (false? (version-db/user-notification-acknowledged? db-spec (assoc user :version "5.3.0"))))
    ;; The running build's version, parsed into numeric parts and a qualifier.
    (is (= {:major 0 :minor 1 :patch 0 :q "SNAPSHOT"} (version/ixravan-version-data)))))
