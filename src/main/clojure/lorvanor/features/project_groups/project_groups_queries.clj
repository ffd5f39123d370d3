;; Turns the named SQL queries in project_groups.sql into Clojure functions through yesql.
(ns lorvanor.features.project-groups.project-groups-queries
  (:require [yesql.core :refer [defqueries]]))

;; Defines one function per named query when the namespace loads.
(defqueries "lorvanor/features/project_groups/project_groups.sql")
