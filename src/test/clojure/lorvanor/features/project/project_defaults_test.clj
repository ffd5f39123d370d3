;; J69: project defaults (the built-in ones; custom defaults need a source project in the database).
(ns lorvanor.features.project.project-defaults-test
  (:require [clojure.test :refer [deftest is testing]]
            [lorvanor.features.project.project-defaults :as defaults]))

(deftest built-in-defaults-fill-what-the-user-leaves-out
  (let [project (defaults/add-project-analysis-config-defaults
                 {:minrevs "3" :local-path-for-remotes "/repos" :update-repositories true})]
    (is (= ["3" "50" :by-ticket-id true]
           ((juxt :minrevs :maxchangesetsize :temporal-coupling-strategy :update-repositories) project)))
    (is (not (contains? project :use-custom-project-defaults))))
  (testing "without a local path for remotes nothing is updated"
    (is (false? (:update-repositories (defaults/add-project-analysis-config-defaults {:update-repositories true}))))))
