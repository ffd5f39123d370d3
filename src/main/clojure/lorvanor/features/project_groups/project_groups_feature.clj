;; Wraps the project-group database queries with clojure.spec fdefs; each function reads or writes
;; through db/persistent-connection, except change-project-group-and-ssh-key, which uses a
;; caller-supplied db-spec. Deleting a group and moving a project also call the ssh-keys feature:
;; deletion calls it before the row is removed, and moving calls it after membership changes.
(ns lorvanor.features.project-groups.project-groups-feature
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.project-groups.project-groups-db :as pg-db]
            [lorvanor.specs :as shared-specs]
            [clojure.spec.alpha :as s]
            [lorvanor.features.project-groups.specs :as spec]
            [lorvanor.features.project-groups.ssh-keys-feature :as gkeys]))

(s/fdef rename-project-group
  :args (s/cat :pg-id ::spec/id :new-name ::spec/name)
  :ret boolean?)

(defn rename-project-group
  [pg-id new-name]
  (pg-db/update-project-group (db/persistent-connection) {:id pg-id :name new-name}))

(s/fdef delete-project-group
  :args (s/cat :group-id ::spec/id)
  :ret boolean?)

(defn delete-project-group
  [group-id]
  ;; Runs before the row delete, so if this call throws, the group row stays in place.
  (gkeys/delete-group-keys-files group-id)
  (pg-db/delete-project-group (db/persistent-connection) {:id group-id}))

(s/fdef create-project-group
  :args (s/cat :group-name ::spec/name :parent-id (s/nilable ::spec/id))
  :ret ::spec/id)

(defn create-project-group
  [group-name parent-id]
  ;; parent-id may be nil per the fdef and is passed straight through; the fdef expects an id back.
  (pg-db/insert-new-group (db/persistent-connection) group-name parent-id))

(s/fdef get-project-group
  :args (s/cat :group-id ::spec/id)
  :ret ::spec/project-group)

(defn get-project-group
  [group-id]
  (pg-db/project-group-by-id (db/persistent-connection) group-id))

(s/fdef all-project-groups
  :args (s/cat)
  :ret (s/coll-of ::spec/project-group))

(defn all-project-groups
  []
  (pg-db/fetch-all-project-groups (db/persistent-connection)))

(s/fdef get-group-for-project
  :args (s/cat :project-id ::spec/id)
  :ret (s/nilable ::spec/project-group))

(defn get-group-for-project
  [project-id]
  ;; The fdef allows nil, for a project that is in no group.
  (pg-db/get-group-for-project (db/persistent-connection) project-id))

(s/fdef change-project-group-and-ssh-key
  :args (s/cat :db-spec ::shared-specs/db-spec
               :project-id (s/or :string string? :number ::spec/id)
               :group-id (s/nilable ::spec/id)))

(defn change-project-group-and-ssh-key
  [db-spec project-id group-id]
  ;; a nil group-id takes the project out of its group
  (if group-id
    (pg-db/add-or-move-project-to-group db-spec project-id group-id)
    (pg-db/remove-project-from-a-group db-spec project-id))
  ;; Runs after either branch, with the same db-spec, so it sees the new membership.
  (gkeys/sync-ssh-command-on-project-repos db-spec project-id))
