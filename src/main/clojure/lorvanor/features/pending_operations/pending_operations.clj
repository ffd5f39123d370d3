;; Long-running operations started in the background under an id; a failure is logged.
(ns lorvanor.features.pending-operations.pending-operations
  (:require [taoensso.timbre :as log]))

(defn pending-operation-id
  []
  (str (java.util.UUID/randomUUID)))

(defn pending-operation
  "Runs (apply f args) on another thread under `id` and returns the id at once."
  [_db-spec id _options f & args]
  (future
    (try
      (apply f args)
      (catch Throwable e
        (log/error e "Pending operation" id "failed"))))
  id)
