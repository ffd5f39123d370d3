(ns lorvanor.features.project.access-management-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.features.project.access-management :as access]
            [lorvanor.features.role.user-privileges :as p]))

;; A user sees the projects granted to them or to their group; an admin sees all, and a
;; group is authorized only where every required privilege holds.
(deftest projects-and-groups-a-user-may-reach
  (let [projects [{:id 1 :group-id nil} {:id 2 :group-id 10} {:id 3 :group-id 11} {:id 4 :group-id nil}]
        groups [{:id 10} {:id 11}]
        user {:privileges [[:project 1 p/project-analysis-run] [:group 10 p/project-configuration]]}
        admin {:privileges [p/admin-full-access]}]
    (is (= [1 2] (map :id (access/all-accessible-projects user projects))))
    (is (= [1 2 3 4] (map :id (access/all-accessible-projects admin projects))))
    (is (access/has-access-to-project? {:id 2 :group-id 10} user))
    (is (not (access/has-access-to-project? {:id 4 :group-id nil} user)))
    (is (= [10] (map :id (access/all-accessible-groups user groups))))
    (is (= [10] (map :id (access/all-authorized-groups [p/project-configuration] user groups))))
    (is (empty? (access/all-authorized-groups [p/project-configuration p/group-configuration] user groups)))
    (is (= [10 11] (map :id (access/all-authorized-groups [p/group-configuration] admin groups))))))
