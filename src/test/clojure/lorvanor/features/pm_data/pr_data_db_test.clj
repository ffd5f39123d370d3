;; Checks that writing a project's pull request providers replaces the earlier list, then reading
;; back and deleting by project.
(ns lorvanor.features.pm-data.pr-data-db-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.database.db :as db]
            [lorvanor.features.pm-data.pr-data-db :as pr-data-db]))

;; A project's providers are replaced as a whole and read back in the app's keys.
(deftest providers-are-replaced-per-project
  (let [conn (db/persistent-connection)
        project-id (rand-int 1000000)
        github {:type "github" :active? true :api-url "https://api.example.com" :username "bot" :password "secret"}]
    ;; The second call keeps only github, so gitlab from the first call must be gone.
    (pr-data-db/update-providers conn project-id [github (assoc github :type "gitlab" :active? false)])
    (pr-data-db/update-providers conn project-id [github])
    (is (= [github] (pr-data-db/providers-for-project conn project-id)))
    ;; The unfiltered list carries :project_id on each row, which the per-project read leaves out.
    (is (some #{(assoc github :project_id project-id)} (pr-data-db/providers conn)))
    (pr-data-db/delete-providers conn project-id)
    (is (empty? (pr-data-db/providers-for-project conn project-id)))))
