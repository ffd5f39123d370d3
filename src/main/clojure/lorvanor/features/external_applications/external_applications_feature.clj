;; Re-exports the database namespace's path setter and getter as this feature's functions.
(ns lorvanor.features.external-applications.external-applications-feature
  (:require [lorvanor.features.external-applications.external-applications-db :as db]))

(def set-path-for db/set-path-for)
(def get-path-for db/get-path-for)
