;; Starts the whole back end, checks a JVM property it sets and that the database schema answers a
;; query, then halts it and expects the system var cleared.
(ns lorvanor.main-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is]]
            [lorvanor.database.db :as db]
            [lorvanor.features.system :as system]
            [lorvanor.main :as main]))

(deftest starts-and-halts-the-back-end
  (main/start)
  (is (= "false" (System/getProperty "javax.security.auth.useSubjectCredsOnly")))
  (is (= [] (jdbc/query (db/persistent-connection) ["SELECT * FROM version_information WHERE 1 = 0"])))
  (system/halt)
  (is (nil? system/*system*)))
