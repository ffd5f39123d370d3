;; Stores and reads one set of version information and records which version each provider and
;; username has acknowledged, using yesql query functions generated from the SQL file. Each
;; function passes db-spec as the connection.
(ns lorvanor.features.version-information.db
  (:require [yesql.core :refer [defqueries]]
            [ixravan.features.util.maps :refer [->kebab]]))

(defqueries "lorvanor/features/version_information/version_information.sql")

(defn delete-all
  [db-spec]
  (delete-version-information! {} {:connection db-spec}))

(defn insert-data
  [db-spec {:keys [latest-version latest-stable-version minimal-version]}]
  (insert-version-information!
   ;; Missing input keys become nil parameters rather than being omitted.
   (zipmap [:latest_version :latest_stable_version :minimal_version]
           [latest-version latest-stable-version minimal-version])
   {:connection db-spec}))

(defn get-data
  [db-spec]
  ;; Returns only the first row with kebab-cased keys, or nil when no row exists.
  (first (get-version-information
          {}
          {:connection db-spec :row-fn ->kebab})))

(defn user-notification-acknowledged?
  [db-spec {:keys [provider username version]}]
  ;; True when any row matches all three parameters.
  (some? (first (get-user-version-information-acknowledge
                 (zipmap [:provider :username :version]
                         [provider username version])
                 {:connection db-spec}))))

(defn insert-user-acknowledged-version
  [db-spec {:keys [provider username version]}]
  (insert-user-version-information-acknowledge!
   (zipmap [:provider :username :version]
           [provider username version])
   {:connection db-spec}))
