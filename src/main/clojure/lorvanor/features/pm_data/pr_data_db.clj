;; Persists each project's data-provider settings through query functions that yesql generates from
;; the SQL file. Maps are converted between the app's keys (`active?`, `api-url`) and the column
;; names (`active`, `api_url`). Updating deletes all of a project's rows and then inserts each
;; given provider, all on the caller's connection.
(ns ^{:doc "DB persistence for pm data providers."} lorvanor.features.pm-data.pr-data-db
  (:require [lorvanor.database.db :as db]
            [ixravan.features.util.maps :refer [map-of-db]]
            [clojure.set :as set]
            [yesql.core :refer [defqueries]]))

(defqueries "lorvanor/features/pm_data/pr_data.sql")

(defn- provider->readable [db-provider]
  (-> (set/rename-keys db-provider {:active :active? :api_url :api-url})
      ;; The row id is dropped, so callers see only provider settings.
      (dissoc :id)))

(defn- provider->db-format [{:keys [type active? api-url username password] :as _provider}]
  (zipmap [:type :active :api_url :username :password]
          [type  active? api-url username password] ))

(defn update-providers [conn project-id providers]
  ;; Deleting first makes this a full replacement; an empty `providers` leaves the project with
  ;; none.
  (delete-provider-by-project! {:project_id project-id} {:connection conn})
  (doseq [provider providers]
    (insert-provider<! (assoc (provider->db-format provider) :project_id project-id) {:connection conn})))

(defn providers-for-project [conn project-id]
  (let [providers (select-providers-by-project {:project_id project-id} {:connection conn})]
    (map provider->readable providers)))

(defn providers [conn]
  (map provider->readable (select-providers {} {:connection conn})))

(defn delete-providers [conn project-id]
  (delete-provider-by-project! {:project_id project-id} {:connection conn}))
