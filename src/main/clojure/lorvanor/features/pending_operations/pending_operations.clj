;; Long-running operations started in the background and followed by id: each records its status
;; (:running, then :done with the function's result or :failed with the error message).
(ns lorvanor.features.pending-operations.pending-operations
  (:require [taoensso.timbre :as log]))

(defonce ^:private operations (atom {}))

(defn pending-operation-id
  []
  (str (java.util.UUID/randomUUID)))

(defn operation-status
  [id]
  (get @operations id))

(defn pending-operation
  "Runs (apply f args) on another thread under `id`, merging `options` into its recorded status,
  and returns the id at once."
  [_db-spec id options f & args]
  (swap! operations assoc id (assoc options :status :running))
  (future
    (try
      (let [result (apply f args)]
        (swap! operations update id assoc :status :done :result result))
      (catch Throwable e
        (log/error e "Pending operation" id "failed")
        (swap! operations update id assoc :status :failed :message (ex-message e)))))
  id)
