(ns lorvanor.auth.pat-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.jdbc :as jdbc]
            [lorvanor.auth.pat :as pat]
            [lorvanor.database.db :as db]
            [lorvanor.features.reports.user-principals-db :as up-db]))

;; A created token validates to its user and the active provider of the user's type with its
;; role mapping (an inactive provider refuses it); it is listed, and once deleted it no longer validates. An expired token doesn't
;; validate and the cleanup removes it.
(deftest tokens-validate-to-user-and-provider
  (let [db-spec (db/persistent-connection)
        provider-type (str "pat-" (random-uuid))
        username (str "dev-" (random-uuid))
        _ (up-db/update-principals-for-user db-spec username ["Developers"] provider-type)
        user-id (:id (first (filter #(= username (:name %)) (up-db/all-users db-spec))))
        [{provider-id :id}] (jdbc/insert! db-spec :auth_providers {:type provider-type :active true})
        _ (jdbc/insert! db-spec :auth_provider_role_mappings {:provider_id provider-id :principal "Developers" :role "admin"})
        {:keys [token id]} (pat/create-user-token user-id 30 {:description "CI"})
        expired (pat/create-user-token user-id 0 nil)]
    (is (= {:user {:id user-id :username username :principals ["Developers"] :token-id id}
            :auth-provider {:auth-provider/id provider-id :auth-provider/type provider-type :auth-provider/active? true
                            :auth-provider/role-mapping {"Developers" #{"admin"}}}}
           (pat/validate token)))
    (is (= [[id {:description "CI"} username] [(:id expired) nil username]]
           (map (juxt :id :additional-data :name) (pat/user-tokens user-id))))
    (is (= {:error "Invalid token."} (pat/validate (:token expired))))
    (.shutdown (pat/init-cleanup))
    (is (= [id] (map :id (pat/user-tokens user-id))))
    (jdbc/update! db-spec :auth_providers {:active false} ["id = ?" provider-id])
    (is (= {:error "Inactive user."} (pat/validate token)))
    (is (= 0 (pat/delete-token (inc user-id) id)))
    (is (= 1 (pat/delete-token user-id id)))
    (is (= {:error "Invalid token."} (pat/validate token)))))
