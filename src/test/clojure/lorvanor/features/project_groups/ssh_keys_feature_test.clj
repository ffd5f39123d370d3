;; Checks that changing a project's group rewrites core.sshCommand in the local git config of its
;; clone, using real git commands on a temporary origin and clone. The clone sits under the
;; project's gitremotelocalpath as host, owner and repository, mirroring the URL stored for the
;; project in project_repositories. The group's key paths are stored before the change, and the
;; command is read back after joining and after leaving the group.
(ns lorvanor.features.project-groups.ssh-keys-feature-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.java.shell :as shell]
            [clojure.string :as string]
            [lorvanor.database.db :as db]
            [lorvanor.features.project-groups.project-groups-feature :as groups]
            [lorvanor.features.project-groups.ssh-keys-db :as kdb]
            [lorvanor.features.project-groups.ssh-keys-feature :as gkeys]))

;; Passes a user name and email through -c so the commit works where no git identity is configured.
(defn- git [& args]
  (apply shell/sh "git" "-c" "user.name=t" "-c" "user.email=t@example.com" args))

(defn- ssh-command-of [repo]
  (string/trim (:out (git "-C" repo "config" "--local" "--get" "core.sshCommand"))))

;; A project moved into a group with SSH keys gets the group's private key in the git config
;; of its clone, and the plain ssh command again when it leaves the group.
(deftest moving-a-project-sets-the-groups-key-in-its-clone
  (let [db-spec (db/persistent-connection)
        root (.getPath (.toFile (java.nio.file.Files/createTempDirectory "group-keys" (make-array java.nio.file.attribute.FileAttribute 0))))
        origin (.getPath (io/file root "origin"))
        clone (.getPath (io/file root "clones" "github.com" "acme" "widgets"))
        private-key (.getPath (io/file root "group_private"))
        config-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :analysis_config {:vcs "git"})))
        project-id (db/auto-generated-key-from
                    (first (jdbc/insert! db-spec :project {:name (str "keyed-" (random-uuid)) :config config-id
                                                           :gitremotelocalpath (.getPath (io/file root "clones"))})))
        group-id (groups/create-project-group (str "keyed-group-" (random-uuid)) nil)]
    (jdbc/insert! db-spec :project_repositories {:project_id project-id :path "git@github.com:acme/widgets.git"})
    (git "init" origin)
    ;; Gives the origin a commit so the clone has a branch to check out.
    (git "-C" origin "commit" "--allow-empty" "-m" "first")
    (is (zero? (:exit (git "clone" origin clone))))
    ;; Only paths are stored; the key files are never created, since the test checks only the
    ;; configured command.
    (kdb/upsert-ssh-keys-for-group db-spec {:group-id group-id
                                            :public-key-path (str private-key ".pub")
                                            :private-key-path private-key})
    ;; The group change is expected to return an empty collection when it succeeds.
    (is (empty? (groups/change-project-group-and-ssh-key db-spec project-id group-id)))
    (is (= (str "ssh -i " private-key " -o IdentitiesOnly=yes") (ssh-command-of clone)))
    ;; The project id is passed as a string here.
    (is (= private-key (gkeys/get-private-key-path-for-project db-spec (str project-id))))
    (is (empty? (groups/change-project-group-and-ssh-key db-spec project-id nil)))
    ;; Leaving the group sets the command back to plain ssh instead of removing the setting.
    (is (= "ssh" (ssh-command-of clone)))))
