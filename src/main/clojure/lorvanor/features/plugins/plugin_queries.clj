;; Defines Clojure query functions from the named queries in plugins.sql.
(ns ^{:doc "Provides only generated sql query methods"} lorvanor.features.plugins.plugin-queries
  (:require [yesql.core :refer [defqueries]]))

;; The SQL file is read from the classpath when this namespace loads.
(defqueries "lorvanor/features/plugins/plugins.sql")
