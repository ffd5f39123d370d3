;; Defines this namespace's database query functions from an SQL file via yesql.
(ns lorvanor.features.project-groups.ssh-keys-queries
  (:require [yesql.core :refer [defqueries]]))

;; Each named query in the file becomes a function of that name here.
(defqueries "lorvanor/features/project_groups/ssh_keys.sql")
