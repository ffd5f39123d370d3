;; Turns the named queries in the developer-teams SQL file into functions in this namespace.
(ns lorvanor.features.developer.team-developer-queries
  (:require [lorvanor.database.db :as db]
            [yesql.core :refer [defquery defqueries]]
            [clojure.java.jdbc :as jdbc]))

;; yesql defines one function for each named query in the file.
(defqueries "lorvanor/features/developer/developer_teams.sql")
