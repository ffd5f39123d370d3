;; Wraps the license server and license manager protocol calls with specs, runtime checks and error
;; handling. Server calls (validate, create trial, sign) run inside a macro that turns any thrown
;; Exception into an `[:unknown {:error ...}]` pair, the same shape as a normal result.
;; `validate-license` also checks the returned pair against `::validate-license-result` and
;; replaces a malformed reply with an `:unknown` error. The license manager calls pass exceptions
;; straight to the caller.
(ns lorvanor.features.license.license-server
  "Wrappers for protocol functions from `lorvanor.features.license.protocols`.
  These provide specs, extra validation, and error handling.
  It's also handy to avoid unnecessary loading of protocols namespace and subsequent need
  to reload all the implementations (such as ixravan-license-server, third-party-license-server, etc.)
  because the protocols change rarely whereas this client ns can change more often."
  (:require [clojure.spec.alpha :as s]
            [lorvanor.auth.specs :as auth-specs]
            [lorvanor.features.license.protocols :as protocols]
            [ixravan.features.util.spec :as spec]
            [taoensso.timbre :as log]
            [clojure.set :as set]))

;;------------
;; Specs
;;------------

(s/def ::license-server some?)
;; Zero is allowed here, while `::authors` below needs at least 1.
(s/def ::active-authors-count nat-int?)
(s/def ::username ::spec/nonempty-string)
(s/def ::license-key ::spec/nonempty-string)
(s/def ::authors pos-int?)
(s/def ::epoch-seconds pos-int?)
(s/def ::end-date ::epoch-seconds)
(s/def ::ixravan-plan #{:pro-plan :legacy-plan :enterprise-plan :trial-plan :standard-plan})
(s/def ::license-data-signature ::spec/nonempty-string)
;; Every key is optional, so an empty map passes; `validate-license` may also receive nil.
(s/def ::license-data (s/keys :opt-un [::username ::license-key ::active-authors-count]))
;; A successful server reply must carry a username, author count, end date and signature; the plan
;; is the only optional key.
(s/def ::license-data-from-server (s/keys :req-un [::username ::authors ::end-date ::license-data-signature]
                                          :opt-un [::ixravan-plan]))
(s/def ::proxy-settings (s/keys :opt-un [::proxy-host ::proxy-port ::proxy-user ::proxy-password]))
;; Specs for creating a new trial license
;; ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
(s/def ::email ::spec/nonempty-string)
(s/def ::instance-id ::spec/nonempty-string)
(s/def ::ixravan-version ::spec/nonempty-string)
;; Unlike `::license-data`, all three keys are required to request a trial license.
(s/def ::new-license-data (s/keys :req-un [::email ::instance-id ::ixravan-version]))

;; Specs for signing license data for a 3rd party
;; ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
(s/def ::issuer keyword?)
(s/def ::issuer-extra (s/keys :opt-un [::license-ref ::beneficiary-ref ::product]))
;; The signing input has the same fields as a server reply except the signature, which
;; `sign-license-data` is expected to add.
(s/def ::third-party-license-data (s/keys :req-un [::issuer ::username ::ixravan-plan ::authors ::end-date]
                                          :opt-un [::issuer-extra]))

;; A two-element sequence such as `[:valid {...}]` or `[:unknown {:error {...}}]`. Conforming it
;; yields a map with `:validation-result` and `:data`, and `:data` is tagged `[:error ...]` or
;; `[:license-data ...]`.
(s/def ::validate-license-result
  (s/cat :validation-result #{:valid :unknown :invalid}
         :data (s/or :error (s/keys :req-un [::error])
                     :license-data ::license-data-from-server)))

;;------------
;; API
;;------------

(s/fdef validate-license
  :args (s/cat :license-server ::license-server
               :license-data ::license-data
               :proxy-settings ::proxy-settings)
  :ret ::validate-license-result)

;; Catches only `Exception`, not other Throwables. The fallback value matches the error branch of
;; `::validate-license-result`, so callers handle thrown and reported failures the same way.
(defmacro ^:private catch-unexpected-errors
  [message & body]
  `(try
     ~@body
     ;; For an `IllegalStateException` with message "boom" and ex-data `{:error {:message "x"}}`,
     ;; the message becomes "IllegalStateException: boom : x".
     (catch Exception e#
       (log/error e# "Unexpected error when" ~message)
       [:unknown {:error {:reason  :unknown
                          :message (str (.getSimpleName (class e#)) ": " (.getMessage e#)
                                        ;; Appends the custom message from ex-data, when present.
                                        (when-let [custom-msg# (get-in (ex-data e#) [:error :message])]
                                          (str " : " custom-msg#)))}}])))

;; Any exception from the protocol call becomes an `:unknown` result through the macro, so this
;; function returns a result pair instead of throwing.
(defn validate-license
  "Validates the license using given license server and optionally proxy settings (can be empty map).
   If `license-data` arg is nil, the license is supposed to be provided by the server (such as with third-party-license-server).
   Returns a structure describing either valid server response or error, as per `::validate-license-result`"
  [^lorvanor.features.license.protocols.LicenseServer license-server ^clojure.lang.PersistentArrayMap license-data proxy-settings]
  (catch-unexpected-errors
   "validating the license!"
   (let [server-response (protocols/-validate-license license-server license-data proxy-settings)]
     ;; The reply is checked at runtime on every call. The fdef's `:ret` is only checked by spec
     ;; testing, not by instrumentation.
     (if (s/valid? ::validate-license-result server-response)
       server-response
       (do
         ;; Invalid replies are reported as `:unknown` rather than `:invalid`, because they say
         ;; nothing certain about the license itself.
         (log/error "Bad license data received from the server:" (s/explain-str ::validate-license-result server-response))
         [:unknown {:error {:reason  :invalid-license-data-from-server
                            :message (format "The license appears to be valid but the license server response is malformed: '%s'" server-response)}}])))))

(s/fdef create-trial-license
  :args (s/cat :license-server ::license-server
               :license-data ::new-license-data
               :proxy-settings ::proxy-settings)
  :ret ::validate-license-result)

;; Unlike `validate-license`, the protocol result is returned as is, without a runtime shape check.
;; Only thrown exceptions are converted.
(defn create-trial-license
  [^lorvanor.features.license.protocols.LicenseServer license-server license-data proxy-settings]
  (catch-unexpected-errors
   "while creating a trial license!"
   (protocols/-create-trial-license license-server license-data proxy-settings)))

;; Receives the conformed args and ret. `(:data ret)` is a tagged pair, so `second` yields the
;; returned map.
(defn- valid-sign-result?
  [{:keys [args ret]}]
  (and (= :valid (:validation-result ret))
       ;; Sets of map entries are compared, so every input key must come back with the same value.
       ;; For example, `{:username "a" :authors 5}` passes if the reply holds both entries plus
       ;; `:license-data-signature`.
       (set/subset? (set (:license-data args))
                    (set (second (:data ret))))))

;; The `:fn` check applies only under spec testing. It requires a `:valid` result that echoes all
;; input fields.
(s/fdef sign-license-data
  :args (s/cat :license-server ::license-server
               :license-data ::third-party-license-data
               :proxy-settings ::proxy-settings)
  :ret ::validate-license-result
  :fn valid-sign-result?)

(defn sign-license-data
  "Signs license data that does NOT contain :license-key.
  This is a speculative operation and it returns the data + its signature (under :license-data-signature).
  The return value is NOT supposed to contain `:license-key` either - it's the caller's responsibility
  to use :license-data-signature as a license key, where appropriate.

  The app must perform additional verification to make sure such a signature
  represents a valid license (e.g. by checking with AWS License Manager).
  Normally, such a check is a prior step (_before_ calling `sign-license-data`)
  because it's used to get the license data (to be signed) in the first place."
  [^lorvanor.features.license.protocols.LicenseServer license-server license-data proxy-settings]
  (catch-unexpected-errors
   "when signing the license data!"
   (protocols/-sign-license-data license-server license-data proxy-settings)))

;;-----------------------
;; License Manager API
;;-----------------------

(s/fdef get-license
  :args (s/cat :license-manager #(satisfies? protocols/LicenseManager %))
  :ret ::third-party-license-data)

;; The fdef's `:ret` spec requires the license in the third-party signing shape, ready to pass to
;; `sign-license-data`.
(defn get-license
  "A wrapper for the `-get-license` protocol function that should be used by clients.
  It offers specs and logging.

  See also `protocols/-get-license`.

  No error handling is performed by this function - it's the responsibility of the caller.
  LicenseManager implementations should throw exceptions if they encounter any errors.
  Normally, unexpected errors will propagate up to `validate-license`
  where they will be wrapped into the standard error structure."
  [^lorvanor.features.license.protocols.LicenseManager license-manager]
  (log/infof "Fetch license via license manager.")
  ;; Nothing is caught here, so a failing manager's exception propagates and the second log line is
  ;; skipped.
  (let [license (protocols/-get-license license-manager)]
    (log/infof "Fetched license via license manager: %s" license)
    license))

(s/fdef default-admin-user
  :args (s/cat :license-manager #(satisfies? protocols/LicenseManager %))
  :ret ::auth-specs/user-spec)

;; A plain delegation, with no logging or exception handling.
(defn default-admin-user
  "Returns the default admin user-spec (username and password) when using given license manager.
  The idea is to setup the instance with a default admin account, using a secure string
  that only the person who deployed the instance can know.
  For AWS Marketplace, such a string is ec2 instance id."
  [^lorvanor.features.license.protocols.LicenseManager license-manager]
  (protocols/-default-admin-user license-manager))
