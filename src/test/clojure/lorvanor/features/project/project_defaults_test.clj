;; Project defaults, built in or taken from the source project of the custom defaults.
(ns lorvanor.features.project.project-defaults-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing]]
            [lorvanor.database.db :as db]
            [lorvanor.features.project.project-defaults :as defaults]))

(deftest built-in-defaults-fill-what-the-user-leaves-out
  ;; Only :minrevs and the remote settings are given; 50 and :by-ticket-id are built-in defaults.
  (let [project (defaults/add-project-analysis-config-defaults
                 {:minrevs "3" :local-path-for-remotes "/repos" :update-repositories true})]
    (is (= ["3" "50" :by-ticket-id true]
           ((juxt :minrevs :maxchangesetsize :temporal-coupling-strategy :update-repositories) project)))
    (is (not (contains? project :use-custom-project-defaults))))
  (testing "without a local path for remotes nothing is updated"
    ;; update-repositories needs a local path for remotes and is forced to false without one.
    (is (false? (:update-repositories (defaults/add-project-analysis-config-defaults {:update-repositories true}))))))

(deftest custom-defaults-come-from-the-source-project-except-blacklisted-keys
  (let [db-spec (db/persistent-connection)
        config-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :analysis_config {:vcs "git" :git_rename_limit 77 :age_is_last_commit 0})))
        source-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :project {:name (str "source-" (random-uuid)) :config config-id :description "the source"})))]
    ;; Upserts the single custom defaults row pointing at the source project; the finally below
    ;; deletes it so later tests see built-in defaults.
    (jdbc/execute! db-spec ["MERGE INTO project_custom_defaults (id, source_project_id) KEY (id) VALUES (1, ?)" source-id])
    (try
      ;; The source's config gives 77 and 0, read as false; its description comes back blank and
      ;; the user's minrevs 7 wins.
      (is (= [77 false "" "7"]
             ((juxt :git-rename-limit :age-is-last-commit :description :minrevs)
              (defaults/add-project-analysis-config-defaults {:use-custom-project-defaults true :minrevs "7"}))))
      ;; Without the flag the row is ignored and built-in values appear.
      (is (= ["1000" true] ((juxt :git-rename-limit :age-is-last-commit) (defaults/add-project-analysis-config-defaults {}))))
      (finally (jdbc/delete! db-spec :project_custom_defaults ["id = 1"])))))
