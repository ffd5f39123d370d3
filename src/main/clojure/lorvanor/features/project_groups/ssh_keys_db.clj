;; Reads and writes a group's SSH key record through the queries namespace, renaming map keys
;; between dashed Clojure style and underscored column style on the way in and out. Lookup and
;; upsert each run inside their own transaction. Insert, update and delete pass the given db-spec
;; straight to the query as its connection.
(ns lorvanor.features.project-groups.ssh-keys-db
  (:require [lorvanor.features.project-groups.ssh-keys-queries :as q]
            [lorvanor.features.project-groups.specs :as spec]
            [clojure.java.jdbc :as jdbc]
            [flatland.useful.map :as m]
            [flatland.useful.fn :refer [given]]
            [flatland.useful.string :as fstring]
            [clojure.string :as string]
            [clojure.spec.alpha :as s]))

;; Keywords containing underscores are dasherized, all others are underscored.
(defn- underscore-or-dasherize-kw [kwd]
  (-> kwd
       name
       ;; Example: :group_id becomes :group-id, while :group-id becomes :group_id.
       (flatland.useful.fn/fix #(string/includes? % "_")
                               #(fstring/dasherize %)
                               fstring/underscore)
       keyword))

(defn- group-key<->db [group-key]
  ;; One function serves both directions, because the conversion flips whichever style each key
  ;; has.
  (m/map-keys group-key underscore-or-dasherize-kw))

(s/fdef find-ssh-keys-for-group
  :args (s/cat :db-spec map?
               :group-id ::spec/group-id)
  :ret (s/nilable ::spec/group-ssh-key-pointer))

(defn find-ssh-keys-for-group
  [db-spec group-id]
  (jdbc/db-transaction* db-spec
                        (fn [tx]
                          ;; Only the first returned row is used.
                          (-> (q/find-group-ssh-keys {:group_id group-id} {:connection tx})
                              first
                              group-key<->db))))

(s/fdef upsert-ssh-keys-for-group
  :args (s/cat :db-spec map?
               :group-key ::spec/group-ssh-key-pointer))

(defn upsert-ssh-keys-for-group
  [db-spec group-key]
  (jdbc/db-transaction* db-spec
                        (fn [tx]
                          ;; The existence check and the write share one transaction, so the choice
                          ;; between insert and update and the write happen together.
                          (let [f (if (empty? (q/find-group-ssh-keys {:group_id (:group-id group-key)} {:connection tx}))
                                    q/insert-group-ssh-keys<!
                                    q/update-group-ssh-keys!)]
                            (f (group-key<->db group-key) {:connection tx})))))

(defn insert-ssh-keys-for-group
  [db-spec group-key]
  (q/insert-group-ssh-keys<! (group-key<->db group-key) {:connection db-spec}))

(defn update-ssh-keys-for-group
  "Returns true if a row was modified, false otherwise."
  [db-spec group-key]
  ;; The update query's result is treated as a row count.
  (pos? (q/update-group-ssh-keys! (group-key<->db group-key) {:connection db-spec})))

(defn delete-group-ssh-keys
  "Returns true if a row was deleted, false otherwise."
  [db-spec group-id]
  (pos? (q/delete-group-ssh-keys! {:group_id group-id} {:connection db-spec})))
