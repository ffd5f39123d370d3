;; Error events: the error is logged and, when the config names an :analytics-events-url, an event
;; map (marked internal where configured) is posted there as JSON without waiting for the answer.
(ns lorvanor.analytics.events
  (:require [lorvanor.analytics.internal :as internal]
            [lorvanor.config :as config]
            [cheshire.core :as json]
            [taoensso.timbre :as log])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse$BodyHandlers)))

(defn error-event
  [^Throwable e message data]
  (internal/wrap-internal-event
    (merge {:event   "error"
            :message message
            :error   (some-> e .getClass .getName)}
           data)))

(defn send-event
  [event]
  (when-let [url (:analytics-events-url config/env)]
    (.sendAsync (HttpClient/newHttpClient)
                (-> (HttpRequest/newBuilder (URI. url))
                    (.header "content-type" "application/json")
                    (.POST (HttpRequest$BodyPublishers/ofString (json/generate-string event)))
                    (.build))
                (HttpResponse$BodyHandlers/discarding))))

(defn log-error-and-send-event
  [e message data]
  (log/error e message)
  (send-event (error-event e message data)))
