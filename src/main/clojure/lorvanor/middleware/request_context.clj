;; Ring middleware that stores the first request's context path in a process-wide atom and
;; dynamically binds each request while its handler runs; other code reads the path through
;; current-request-context.
(ns lorvanor.middleware.request-context
  (:require [taoensso.timbre :as log]))

;; An `atom` containing the captured request context root string.
(def ^:private captured-context
  (atom nil))

(def ^{:dynamic true :doc "Dynamically bound to the current request within `capture`."}
  *ring-request* nil)

;; The captured :context field from the request, or "" if none was captured.
(defn current-request-context
  []
  ;; Returns "" until a request with a :context has been seen, so callers always get a string.
  (or @captured-context ""))

;; True if a context string is present in the incoming request and
;; the value has not yet already been captured.
(defn- has-context-to-capture?
  [context-in-request]
  (and context-in-request
       ;; Once the atom holds a value it is never overwritten, so the first request carrying a
       ;; context decides it for the whole process.
       (not @captured-context)))

;; Captures the `context` of the request into the global state one time.
;; This inspects the `:context` key of the Ring request and sets the
;; global context root string if not already set.
(defn- record-context-when-present
  [{:keys [context] :as _req}]
  (when (has-context-to-capture? context)
    (log/debug "RECORDING REQUEST CONTEXT ::" context)
    (reset! captured-context context)))

;; Middleware to capture and retain :context path from the incoming request.
;; Retains the context path in an atom for later retrieval and binds the
;; full Ring request to `*ring-request*` while the handler runs.
(defn capture
  [handler]
  (fn [req]
    (record-context-when-present req)
    ;; *ring-request* reverts to its previous value when the handler returns.
    (binding [*ring-request* req]
      (handler req))))
