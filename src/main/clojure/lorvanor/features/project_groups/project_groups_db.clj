;; Stores project groups and the assignment of projects to them, leaving the SQL to the queries
;; namespace and turning raw rows into kebab-case maps. Reads run inside a transaction opened from
;; the given db-spec, while writes pass the db-spec straight in as the connection. A duplicate
;; group name on insert or update is rethrown as the slingshot map {:type :duplicate-group-name},
;; and other SQL errors propagate unchanged.
(ns lorvanor.features.project-groups.project-groups-db
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.project-groups.project-groups-queries :as q]
            [ixravan.features.util.maps :refer [->kebab]]
            [slingshot.slingshot :refer [try+ throw+]]
            [clojure.java.jdbc :as jdbc]
            [clojure.set :as set])
  (:import (java.sql SQLException)))

(defn project-group-by-id [db-spec id]
  (jdbc/db-transaction* db-spec
                        (fn [tx]
                          ;; one row per assigned project, each carrying the group's columns
                          (let [group-with-project-ids (q/select-project-group-by-id {:id id}
                                                                                     {:connection tx})]
                            ;; No rows gives nil; otherwise the first row supplies the group's own
                            ;; columns.
                            (when-let [head (first group-with-project-ids)]
                              ;; :project_id is dropped so only the collected list remains; rows
                              ;; with project ids 4, 7 and 9 give :project-ids (4 7 9).
                              (-> (dissoc head :project_id)
                                  (->kebab)
                                  (merge {:project-ids (map :project_id group-with-project-ids)})))))))

(defn fetch-all-project-groups [db-spec]
  (jdbc/db-transaction* db-spec
                        (fn [tx]
                          ;; mapv reads every row eagerly, before the transaction ends.
                          (mapv ->kebab (q/select-project-groups {} {:connection tx})))))

(defn insert-new-group
  ([db-spec name] (insert-new-group db-spec name nil))
  ;; The two-argument form stores a null parent_id; the generated key comes back as an int.
  ([db-spec name parent-id] (try
                              (-> (db/auto-generated-key-from (q/insert-project-group<! {:name name :parent_id parent-id}
                                                                                        {:connection db-spec}))
                                  (.intValue))
                              (catch SQLException e
                                (let [error-code (.getErrorCode e)] ; 23505: unique constraint violation
                                  (cond
                                    (= 23505 error-code) (throw+ {:type :duplicate-group-name})
                                    :else (throw e)))))))

(defn update-project-group
  "Returns true if a row was modified, false otherwise."
  [db-spec project-group]
  (try+
    (pos? (q/update-project-group-by-id! project-group {:connection db-spec}))
    (catch java.sql.BatchUpdateException e
      ;; A cause of exactly SQLIntegrityConstraintViolationException, or the unique-constraint SQL
      ;; state that H2 sets on the batch exception itself, becomes :duplicate-group-name.
      (if (or (= java.sql.SQLIntegrityConstraintViolationException (type (.getCause e)))
              (db/duplicate-entry-err? e))
        (throw+ {:type :duplicate-group-name})
        (throw e)))))

(defn delete-project-group
  "Returns true if a row was deleted, false otherwise."
  [db-spec project-group]
  (pos? (q/delete-project-group-by-id! project-group {:connection db-spec})))

(defn get-group-for-project [db-spec project-id]
  ;; Returns the first assignment row, or nil when the project has none.
  (first (q/find-project-group-assignment {:project_id project-id} {:connection db-spec})))

(defn add-or-move-project-to-group
  "Adds (or moves) a project to a group, based on whether there is an existng group assignment."
  [db-spec project-id group-id]
  ;; An empty lookup means there is no assignment yet, so add-project-to-group! is used; otherwise
  ;; move-project-to-group! changes the existing one.
  (let [add-or-move-fn (if (empty? (q/find-project-group-assignment {:project_id project-id} {:connection db-spec}))
                         q/add-project-to-group!
                         q/move-project-to-group!)]
    (add-or-move-fn {:project_id project-id
                     :group_id group-id}
                    {:connection db-spec})))

(defn remove-project-from-a-group
  "Returns true if a row was deleted, false otherwise."
  [db-spec project-id]
  (pos? (q/remove-project-from-group! {:project_id project-id} {:connection db-spec})))
