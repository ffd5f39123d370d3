;; Marks event maps as internal when the config environment sets the internal flag.
(ns lorvanor.analytics.internal
  (:require [lorvanor.config :as config]))

(defn wrap-internal-event [event-data]
  ;; Any truthy value adds the flag; otherwise the event returns unchanged.
  (if (:x-ixravan-internal config/env)
    (assoc event-data :internal? true)
    event-data))
