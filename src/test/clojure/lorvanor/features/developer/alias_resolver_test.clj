;; Stores a developer with two Git aliases in a developer configuration tied to a project, then
;; resolves names for display, expands them back and lists developers and aliases.
(ns lorvanor.features.developer.alias-resolver-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.jdbc :as jdbc]
            [lorvanor.database.db :as db]
            [lorvanor.features.developer.alias-resolver :as resolver]))

;; Inserts one row and returns its generated key, used to link developers to aliases.
(defn- insert! [db-spec table row]
  (db/auto-generated-key-from (first (jdbc/insert! db-spec table row))))

;; The aliases of a project's developer configuration resolve Git names to one developer for
;; display, and expand back to every Git name when persisted.
(deftest aliases-resolve-and-expand
  (let [db-spec (db/persistent-connection)
        conf-id (rand-int 1000000)
        project-id (rand-int 1000000)
        ann (insert! db-spec :developers {:developer_config_id conf-id :name "Ann" :exdev true})
        alias-ids (mapv #(insert! db-spec :developer_aliases {:developer_id ann :alias %}) ["ann" "a.b"])]
    (jdbc/insert! db-spec :project_developer_configurations {:project_id project-id :developer_config_id conf-id})
    (let [alias-map (resolver/developer-alias-map db-spec project-id)
          displayed (resolver/git-names->resolved-aliases
                     alias-map [{:name "ann" :excluded true} {:name "a.b"} {:name "bob"}])]
      ;; Both aliases map to the developer's display name.
      (is (= {"ann" "Ann" "a.b" "Ann"} alias-map))
      ;; The two Ann aliases merge into one entry that keeps :excluded true from ann; the unknown
      ;; bob passes through under its own name.
      (is (= [{:name "Ann" :exdev false :excluded true :team false :teamid false}
              {:name "bob" :exdev false :excluded false :team false :teamid false}]
             displayed))
      ;; Expanding turns Ann back into both aliases, so every original Git name returns.
      (is (= #{"ann" "a.b" "bob"} (set (map :name (resolver/possible-aliases->git-names alias-map displayed))))))
    (is (= [{:id ann :name "Ann" :exdev true :excluded false :team-id nil :aliases alias-ids}]
           (resolver/developers-with-aliases db-spec conf-id)))
    (is (= [(first alias-ids) ann "ann"] ((juxt :id :developer :alias) (first (resolver/alias-list db-spec conf-id)))))))
