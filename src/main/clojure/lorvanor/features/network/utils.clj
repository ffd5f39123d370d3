;; Helpers for outgoing network requests. They cap a call's total run time by running it in a
;; future, copy proxy settings onto a request map, and sign a request's form params into a header
;; with a shared HMAC key.
(ns lorvanor.features.network.utils
  (:require [buddy.sign.compact :as compact-sign]
            [clojure.string :as string]
            [taoensso.timbre :as log]))

(defn with-timeout
  "Calls `task-fn` (zero args) in separate thread and waits for it to complete up to `timeout-ms`.
  Returns its result if it completed within the timeout, otherwise calls `timeout-failed-fn` (no args).
  Attempts to cancel the task if it haven't completed but this may not be possible if the task isn't interruptible.

  This is useful to imposing total cap on network calls
  because in some cases, specifying just :socket-timeout and :conn-timeout may not be enough;
  e.g. DNS is completely outside of any timeouts that you can pass to the http client
  and by default, each resolver is tried twice (5 secs timeout, than 10 secs timeout)"
  [timeout-ms task-fn timeout-failed-fn]
  (let [task        (future (task-fn))
        task-result (deref task timeout-ms :timeout)]
    ;; The deref with a timeout yields the :timeout keyword only when the task has not finished in
    ;; time.
    (if (= :timeout task-result)
      (do
        ;; future-cancel returns false when the task has already completed, so both branches still
        ;; run the fallback.
        (if (future-cancel task)
          (log/debug "Task cancelled")
          (log/debug "Task could not be canceled - maybe it's already finished."))
        (timeout-failed-fn))
      task-result)))

(defn request-with-proxy-settings
  [request {:keys [proxy-host proxy-port proxy-user proxy-password]}]
  ;; Accepts a number or an all-digit string: "8080" becomes 8080, while "80a" or nil adds no port.
  (let [port-valid? (or (number? proxy-port)
                        (and (string? proxy-port)
                             (re-matches #"\d+" proxy-port)))]
    ;; merge skips the nil maps, so blank settings leave any existing request keys as they are.
    (merge request
           (when-not (string/blank? proxy-host)
             {:proxy-host proxy-host})
           (when port-valid?
             {:proxy-port (cond-> proxy-port
                            (string? proxy-port) (Integer/valueOf))})
           (when-not (string/blank? proxy-user)
             {:proxy-user proxy-user})
           ;; The password is stored under :proxy-pass, not :proxy-password.
           (when-not (string/blank? proxy-password)
             {:proxy-pass proxy-password}))))

(def ^:private secret-key "SECRET_KEY_PLACEHOLDER")
;; HS256 HMAC signing; the :max-age of 60 seconds applies when the token is checked with these
;; options.
(def signing-options {:alg     :hs256
                      :max-age 60})

(def signature-header "x-ixravan-signature")

(defn- signature [license-data]
  (compact-sign/sign license-data secret-key signing-options))

(defn add-portal-signature
  "Signs a POST request designated for the onprem portal app
  by adding a signature header derived from request's `:form-params` key.
  This is only needed when there's no license key we can use for proper authentication."
  [{:keys [headers form-params] :as request}]
  ;; Keeps the existing headers and replaces any earlier signature header.
  (assoc request
         :headers (assoc headers
                         signature-header (signature form-params))))
