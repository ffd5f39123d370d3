;; Checks how stored user principals are replaced on each update and read back, by exact username,
;; ignoring case, and by user id.
(ns lorvanor.features.reports.user-principals-db-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.database.db :as db]
            [lorvanor.features.reports.user-principals-db :as up-db]))

;; A second login replaces the principals; case-insensitive reads collect those of every
;; spelling of the name.
(deftest principals-are-replaced-and-matched-ignoring-case
  (let [db-spec (db/persistent-connection)
        suffix (str (random-uuid))
        username (str "Architect-" suffix)]
    (up-db/update-principals-for-user db-spec username ["old"] "ldap")
    (up-db/update-principals-for-user db-spec username [username "Architects"] "ldap")
    ;; A differently cased spelling of the same name is stored as its own user, so only the
    ;; case-insensitive read adds its principals.
    (up-db/update-principals-for-user db-spec (str "architect-" suffix) ["Principal Architects"] "ldap")
    (is (= [username "Architects"] (up-db/principals-for-user db-spec username {})))
    (is (= [username "Architects" "Principal Architects"]
           (up-db/principals-for-user db-spec username {:ignore-case? true})))
    (let [id (:id (first (filter #(= username (:name %)) (up-db/all-users db-spec))))]
      (is (= {:username username :provider "ldap" :principals [username "Architects"]}
             (up-db/principals-for-user-id db-spec id))))))
