;; Manages per-project-group SSH key pairs: it writes them as files under a local `ssh` directory,
;; records their paths in the database, and points `core.sshCommand` in each existing local git
;; clone of the group's projects at the private key. Storing or deleting a group's keys removes the
;; old key files and updates the database row. It then registers a pending operation that rewrites
;; the git config of the group's clones, with no key on deletion. Lookup functions resolve a group
;; id or project id, given as a number or a string, to the group's private key path.
(ns lorvanor.features.project-groups.ssh-keys-feature
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.project-groups.ssh-keys-db :as kdb]
            [clojure.spec.alpha :as s]
            [lorvanor.features.project-groups.specs :as groups-specs]
            [lorvanor.specs :as common-specs]
            [clojure.string :as string]
            [clojure.java.io :as io]
            [lorvanor.features.pending-operations.pending-operations :as pending-operations]
            [lorvanor.features.project-groups.project-groups-db :as pg-db]
            [lorvanor.features.vcs.remote-cloner :as cloner]
            [clojure.java.shell :as shell]
            [taoensso.timbre :as log]
            [lorvanor.features.project.project-db :as project-db]
            [lorvanor.features.vcs.git :as git]
            [ixravan.presentation.display :as display])
  (:import (java.io File)
           (java.nio.file Files Paths)
           (java.nio.file.attribute FileAttribute PosixFilePermission)))

;; A relative path, so the key directory is resolved against the process working directory.
(def ^:private local-ssh-dir (File. "ssh"))

(defn- create-ssh-home-if-necessary []
  ;; `createDirectories` succeeds when the directory already exists, so this is safe to call before
  ;; every store.
  (Files/createDirectories (Paths/get (.toURI local-ssh-dir)) (make-array FileAttribute 0)))

(defn local-repos-for-project [{:keys [repo-paths local-path-for-remotes]}]
  (cloner/remotes->local-path repo-paths local-path-for-remotes))

(defn- set-ssh-command
  "Note that if IxraVan runs in an env where GIT_SSH_COMMAND is set, core.sshCommand is overridden and this will NOT work."
  [repo maybe-private-file]
  ;; A nil key is logged as `<not-set>`; it still writes a command, built by `ssh-command-for` for
  ;; the no-key case.
  (log/infof "Setting SSH command on %s with private-key in %s" repo (if maybe-private-file maybe-private-file "<not-set>"))
  (let [git-client (git/specified-git-client (db/persistent-connection))]
    ;; `shell/sh` returns a map with `:exit`, `:out` and `:err`, and `:dir` runs git inside the
    ;; clone. Adding `:repo` lets callers name the failing clone.
    (assoc (shell/sh git-client "config" "--local" "core.sshCommand" (cloner/ssh-command-for maybe-private-file) :dir repo) :repo repo)))

(defn do-set-ssh-command-in-git-repo-configs [projects maybe-private-file]
  (into []
        (comp (mapcat local-repos-for-project)
              ;; Skips clone paths not yet present on disk, so projects that were never cloned are
              ;; ignored rather than reported as failures.
              (filter #(-> % (File.) (.exists)))
              (map #(set-ssh-command % maybe-private-file))
              ;; Keeps only non-zero exit results, so the returned vector holds just the failed
              ;; repos.
              (filter (comp pos? :exit)))
        projects))

(defn- set-new-private-key-to-local-clones [group-id private-file]
  ;; A group with no projects gives an empty list, so the status comes out `:ok` with an empty
  ;; message.
  (let [{project-ids :project-ids} (pg-db/project-group-by-id (db/persistent-connection) group-id)
        projects (project-db/projects-by-ids (db/persistent-connection) project-ids)
        failed (do-set-ssh-command-in-git-repo-configs projects private-file)]
    {:status  (if (empty? failed) :ok :error)
     :message (string/join "\n" (for [{:keys [err repo]} failed] (str repo ": " err)))}))

(defn delete-group-keys-files [group-id]
  (let [{:keys [public-key-path private-key-path]} (kdb/find-ssh-keys-for-group (db/persistent-connection) group-id)]
    (when public-key-path
      ;; The `true` flag makes a missing file a silent no-op.
      (io/delete-file public-key-path true))
    (when private-key-path
      (io/delete-file private-key-path true))))

(s/fdef store-ssh-keys-for-group
        :args (s/cat :group-key ::groups-specs/group-ssh-key)
        :ret ::groups-specs/group-ssh-key-pointer)
(defn store-ssh-keys-for-group [{:keys [group-id public-key private-key]}]
  (create-ssh-home-if-necessary)
  ;; `createTempFile` puts random digits between prefix and suffix; for example, group 7 gives
  ;; names like `group-7_<digits>_public`.
  (let [prefix (str "group-" group-id "_")
        pub-file (-> prefix
                     (File/createTempFile "_public" local-ssh-dir)
                     (.getAbsolutePath))
        private-file-obj (File/createTempFile prefix "_private" local-ssh-dir)
        private-file (.getAbsolutePath private-file-obj)
        key-pointer {:group-id         group-id
                     :public-key-path  pub-file
                     :private-key-path private-file}]
    ;; Permissions are narrowed to owner read/write before the key is written, so the private key
    ;; never lands in a wider-permission file.
    (Files/setPosixFilePermissions (.toPath private-file-obj) #{PosixFilePermission/OWNER_WRITE PosixFilePermission/OWNER_READ})
    (spit pub-file (string/trim public-key))
    ;; the private key is written with a trailing newline
    (spit private-file (str (string/trim private-key) "\n"))

    ;; This must run after the new files exist but before the upsert: it deletes the files still
    ;; recorded for the group, which are the previous pair. Swapping it with the upsert would
    ;; delete the new keys.
    (delete-group-keys-files group-id)
    (kdb/upsert-ssh-keys-for-group (db/persistent-connection) key-pointer)

    ;; The clones are not updated here; the result of updating them is not reflected in the
    ;; returned key pointer.
    (pending-operations/pending-operation (db/persistent-connection)
                                          (pending-operations/pending-operation-id)
                                          {}
                                          set-new-private-key-to-local-clones group-id private-file)
    key-pointer))

(s/fdef delete-ssh-keys-for-group
        :args (s/cat :group-id ::groups-specs/group-id))
(defn delete-ssh-keys-for-group [group-id]
  (let [db-spec (db/persistent-connection)]
    (delete-group-keys-files group-id)
    (kdb/delete-group-ssh-keys db-spec group-id)
    ;; Passing nil as the key makes the clones fall back to the key-less SSH command.
    (pending-operations/pending-operation db-spec
                                          (pending-operations/pending-operation-id)
                                          {}
                                          set-new-private-key-to-local-clones group-id nil)))

(s/fdef get-private-key-path-for-group
        :args (s/cat :db-spec ::common-specs/db-spec
                     :group-id (s/nilable (s/or :unparsed-id string?, :number ::groups-specs/group-id)))
        :ret (s/nilable ::groups-specs/private-key-path))
(defn get-private-key-path-for-group [db-spec group-id]
  ;; `some->` returns nil for a nil id, and likewise when no key row is found. `as-int` accepts
  ;; both string and numeric ids.
  (some-> group-id
          display/as-int
          (#(kdb/find-ssh-keys-for-group db-spec %))
          :private-key-path))

(s/fdef get-private-key-path-for-project
        :args (s/cat :db-spec ::common-specs/db-spec
                     :project-id (s/or :unparsed-id string?, :number ::groups-specs/id))
        :ret (s/nilable ::groups-specs/private-key-path))
(defn get-private-key-path-for-project [db-spec project-id]
  ;; The path goes project → owning group's `:id` → private key path; a project without a group
  ;; yields nil.
  (some-> project-id
          display/as-int
          (#(pg-db/get-group-for-project db-spec %))
          :id
          (#(get-private-key-path-for-group db-spec %))))

(s/fdef sync-ssh-command-on-project-repos
        :args (s/cat :db-spec ::common-specs/db-spec, :project-id (s/or :unparsed-id string?, :number ::groups-specs/id)))
(defn sync-ssh-command-on-project-repos
  "Called after moving project to another group to make sure that
  group's key is used for SSH access or that global SSH settings are used
  if the new group does not have any of its own."
  [db-spec project-id]
  (let [projects (project-db/projects-by-ids db-spec [project-id])
        private-key (get-private-key-path-for-project db-spec project-id)]
    ;; A nil key resets the project's clones to the key-less SSH command.
    (do-set-ssh-command-in-git-repo-configs projects private-key)))

(s/fdef get-ssh-pubkey-for-group
        :args (s/cat :group-id ::groups-specs/group-id)
        :ret (s/nilable ::groups-specs/group-ssh-pubkey))
(defn get-ssh-pubkey-for-group [group-id]
  ;; Returns nil when the group has no stored keys.
  (when-let [public-key-path (:public-key-path (kdb/find-ssh-keys-for-group (db/persistent-connection) group-id))]
    {:group-id   group-id
     :public-key (if (.exists (File. public-key-path))
                   ;; If the database row exists but the file is gone, a hint message is returned
                   ;; in place of the key text.
                   (slurp public-key-path)
                   "It seems the key was deleted from the file system please generate a new one!")}))
