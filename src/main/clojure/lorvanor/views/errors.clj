;; Builds Ring error responses for the 400, 403, 404, 500 and 503 statuses. The HTML variants
;; render a template into the body, and the JSON variants put a plain map there; each then gets a
;; content type and status code. Two middleware wrappers catch exceptions from a handler, log them
;; and send an analytics event, then return the 403 or 500 page in place of the handler's response.
(ns lorvanor.views.errors
  (:require [lorvanor.views.rendering.context-aware-view :as view]
            [lorvanor.views.subscription-plans.restrictions :as restrictions]
            [lorvanor.analytics.events :as events]
            [clojure.spec.alpha :as s]
            [ring.util.response :refer [response content-type status]])
  (:import (java.io FileNotFoundException)))

(defn content-not-found []
  (status
    (content-type
      (response
        (view/render "lorvanor/views/errors/E403.html" {}))
      "text/html")
    403))

;; This works as a fallback mechanism
;; If e.g. a file inside an endpoint cannot be found,
;; in this case 403
(defn wrap-content-not-found-exception [handler]
  (fn [request]
    (try
      (handler request)
      ;; Only FileNotFoundException is caught here, so any other exception passes through unchanged
      ;; to whatever wraps this handler.
      (catch FileNotFoundException e
        (events/log-error-and-send-event
          e
          "Content not found (fallback)"
          {:status  403
           :request {:uri (:uri request)}})
        (content-not-found)))))

(defn bad-request [reason]
  (status
    (content-type
      (response
        (view/render "lorvanor/views/errors/E400.html" {:reason reason}))
      "text/html")
    400))

(defn bad-request-json [message reason]
  (status
    (content-type
      ;; The body stays a Clojure map, and only the content type marks it as JSON.
      (response
        {:message message
         :reason  reason})
      "application/json")
    400))

(s/fdef bad-request-custom
 :args (s/cat :error-data (s/keys :opt-un [::title ::reason ::user-action])
              ;; Optional custom view, it must point to an existing template
              :custom-view (s/? string?)))

(defn bad-request-custom
  ([error-data]
   ;; The one-argument form falls back to the generic custom-error template, and error-data becomes
   ;; the template context, so :title, :reason and :user-action are available to it.
   (bad-request-custom error-data "lorvanor/views/errors/custom-error.html"))
  ([error-data custom-view]
   (status
     (content-type
       (response
         (view/render custom-view error-data))
       "text/html")
     400)))

;; Takes an already-rendered body, so each forbidden arity chooses what to render and this only
;; adds the HTML type and 403 status.
(defn- forbidden* [view]
  (status
    (content-type
      (response
        view)
      "text/html")
    403))

(defn forbidden
  "We want to tell the user _why_ they cannot access a specific link. It could be either that
   their role lacks privilege (e.g. Developer), or due to a restricted plan."
  ([]
   (forbidden* (view/render "lorvanor/views/errors/E403.html" {})))
  ([request required-privileges]
   ;; A plan restriction gets its own view, built with bad-request passed in as a function; any
   ;; other cause gets the generic 403 template. Both keep status 403.
   (let [view-by-root-cause (if (restrictions/route-restricted-by-plan? required-privileges)
                                (restrictions/route-restricted-by-plan-view bad-request request)
                                (view/render "lorvanor/views/errors/E403.html" {}))]
     (forbidden* view-by-root-cause))))

(defn not-found []
  (status
    (content-type
      (response
        (view/render "lorvanor/views/errors/E404.html" {}))
      "text/html")
    404))

(defn internal-error []
  (status
    (content-type
      (response
        (view/render "lorvanor/views/errors/E500.html" {}))
      "text/html")
    500))

(defn service-unavailable [reason]
  (status
    (content-type
      (response
        (view/render "lorvanor/views/errors/E503.html" {:reason reason}))
      "text/html")
    503))

(defn service-unavailable-json [reason]
  (status
    (content-type
      (response
        {:status "error"
         :reason reason})
      "application/json")
    503))

;; This works as a fallback mechanism
;; If e.g. an uncaught exception happens inside an endpoint,
;; in this case 500
(defn wrap-fallback-exception [handler]
  (fn [request]
    (try
      (handler request)
      ;; FileNotFoundException is also an Exception, so if this wrapper sits inside
      ;; wrap-content-not-found-exception, missing content yields 500 here instead of 403.
      (catch Exception e
        (events/log-error-and-send-event
          e
          ;; str turns a nil ex-message into an empty string, so the text still starts with the
          ;; fixed prefix.
          (str "Internal error (fallback): " (ex-message e))
          {:status  500
           :request {:uri (:uri request)}})
        (internal-error)))))
