;; Reads and writes an external application's stored path through SQL query functions; each takes a
;; JDBC db-spec as the connection, and the writers return true only when exactly one row changed.
(ns lorvanor.features.external-applications.external-applications-db
  (:require [lorvanor.database.db :as db]
            [yesql.core :refer [defqueries]]
            [clojure.java.jdbc :as jdbc]))

(defqueries "lorvanor/features/external_applications/external_applications.sql")

(defn set-path-for
  [db-spec application-id path]
  (= 1 (update-path-for-application! {:id application-id :path path}
                                     {:connection db-spec})))

(defn get-path-for
  [db-spec application-id]
  ;; Returns nil when no row matches the id.
  (:path (first (find-path-for-application {:id application-id}
                                           {:connection db-spec}))))

;; Updates the stored path when one exists, otherwise inserts a new row.
(defn upsert-path-for
  [db-spec application-id path]
  ;; A row whose stored path is nil counts as absent here, so it takes the insert branch.
  (if (get-path-for db-spec application-id)
    (set-path-for db-spec application-id path)
    (= 1 (insert-path-for-application! {:id application-id :path path}
                                       {:connection db-spec}))))
