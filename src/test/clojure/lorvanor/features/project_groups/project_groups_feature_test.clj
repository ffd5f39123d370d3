;; Exercises project groups against the persistent database: creating nested groups, adding
;; projects and moving them, and reading groups back. It also checks that duplicate group names are
;; rejected, which the feature signals with a slingshot throw of :type :duplicate-group-name.
(ns lorvanor.features.project-groups.project-groups-feature-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.jdbc :as jdbc]
            [lorvanor.database.db :as db]
            [lorvanor.features.project-groups.project-groups-db :as pg-db]
            [lorvanor.features.project-groups.project-groups-feature :as groups]
            [slingshot.slingshot :refer [try+]]))

(defn- new-project-id [db-spec]
  (let [config-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :analysis_config {:vcs "git"})))]
    (db/auto-generated-key-from (first (jdbc/insert! db-spec :project {:name (str "grouped-" (random-uuid))
                                                                        :config config-id})))))

;; Projects added to and moved between groups are listed under their current group.
(deftest projects-move-between-groups
  (let [db-spec (db/persistent-connection)
        [p1 p2] [(new-project-id db-spec) (new-project-id db-spec)]
        name-a (str "group-a-" (random-uuid))
        a (groups/create-project-group name-a nil)
        b (groups/create-project-group (str "group-b-" (random-uuid)) a)]
    (pg-db/add-or-move-project-to-group db-spec p1 a)
    (pg-db/add-or-move-project-to-group db-spec p2 a)
    ;; Moving p2 into b takes it out of a, so a lists only p1 below.
    (pg-db/add-or-move-project-to-group db-spec p2 b)
    (is (= {:id a :name name-a :parent-id nil :project-ids [p1]} (groups/get-project-group a)))
    (is (= a (:parent-id (first (filter #(= b (:id %)) (groups/all-project-groups))))))
    (is (= b (:id (groups/get-group-for-project p2))))
    (is (= :duplicate-group-name (try+ (groups/create-project-group name-a nil)
                                       (catch [:type :duplicate-group-name] _ :duplicate-group-name))))
    ;; Renaming to a name another group already has is rejected the same way as creating one.
    (is (= :duplicate-group-name (try+ (groups/rename-project-group b name-a)
                                       (catch [:type :duplicate-group-name] _ :duplicate-group-name))))))
