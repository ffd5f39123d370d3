;; Builds authenticated API clients from the current system value, passing caller arguments through
;; unchanged.
(ns ^{:doc "This is in a separate namespace to avoid cyclic dependencies."} lorvanor.features.network.client
  (:require [lorvanor.features.system :as system]
            [ixravan.features.client.api :as api-client]))

(defn ->authed-client
  [& args] ;; TODO Specify arglist.
  ;; The system is read on each call and always comes before any caller arguments.
  (apply api-client/->authed-client system/*system* args))
