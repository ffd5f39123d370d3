;; Configures the JVM's Kerberos and JAAS settings so proxy authentication can work, and supplies
;; proxy credentials when a login asks for them. init fills in the krb5 configuration, login
;; configuration and subject-credentials properties only where they are absent. It then registers
;; KerberosCallbackHandler by class name as the default login callback handler. When a login calls
;; the handler, it delegates to set-proxy-credentials-to-callbacks, which reads the dynamic
;; *user-proxy-credentials*, so a binding takes effect only when the login runs on the thread that
;; made it.
(ns lorvanor.features.network.network-config
  (:require [taoensso.timbre :as log])
  (:import (javax.security.auth.callback CallbackHandler NameCallback PasswordCallback)
           (java.security Security)))

(defn- set-system-property-if-not-set
  "If system property `name` is not set, then sets it to `default-value`,
  otherwise does nothing."
  [^String name ^String default-value]
  ;; Always writes the property, writing back the existing value when there is one, so a value
  ;; already given on the command line wins over the default.
  (System/setProperty name (or (System/getProperty name) default-value)))


(defn- default-kerberos-config-file-location
  "Returns system-wide kerberos configuration file location based on the type of operating system.

  check https://docs.oracle.com/javase/8/docs/technotes/guides/security/jgss/tutorials/KerberosReq.html;
  section: 'Locating the krb5.conf Configuration File'"
  []
  ;; Upper-casing makes the match case-insensitive, so an os.name of "Windows 10" selects the .ini
  ;; path.
  (if (-> (System/getProperty "os.name")
          (.toUpperCase)
          (.startsWith "WINDOWS"))
    "c:/winnt/krb5.ini"
    "/etc/krb5.conf"))

;; With no binding, both values are nil, so the callbacks receive nil values.
(def ^:dynamic
  ^{:doc "Custom proxy credentials that will be preferred over proxy credentials stored in database.
  This is useful for cases where there are no/wrong credentials in database
  and user wants to specify proper username/password when logging in (or activating license).

  See `lorvanor.features.license.license-feature/validate-at-server`

  Implementation note: This is a dynamic Var since we don't have any way how to pass user proxy credentials
  explicitly to the callback handler (it's instantiated internally in Java GSS API)."}
  *user-proxy-credentials*
  {:proxy-user     nil
   :proxy-password nil})

(defn set-proxy-credentials-to-callbacks [^"[Ljavax.security.auth.callback.Callback;" callbacks]
  (let [{:keys [proxy-user proxy-password]} *user-proxy-credentials*]
    (log/info "Kerberos login callback; proxy user (principal):" proxy-user)
    ;; Callbacks of other types are only logged and left unfilled; no UnsupportedCallbackException
    ;; is thrown.
    (doseq [callback callbacks]
      (cond
        (instance? NameCallback callback)
        (.setName ^NameCallback callback proxy-user)

        (instance? PasswordCallback callback)
        (.setPassword ^PasswordCallback callback (char-array proxy-password))

        :else (log/warn "unsupported callback: " callback)))))

;; Has no fields because the handler is created by class name through a no-argument constructor,
;; and each call reads the current credentials binding.
(deftype KerberosCallbackHandler []
  CallbackHandler
  (handle [_ callbacks]
    (set-proxy-credentials-to-callbacks callbacks)))

(defn init
  "Initialize network configuration, in particular java security settings for Kerberos.
  They are needed for proper working of kerberos-enabled proxy servers."
  []
  ;;file with kerberos configuration (aka krb5.conf)
  (set-system-property-if-not-set "java.security.krb5.conf" (default-kerberos-config-file-location))
  ;;file with login configuration (aka login.conf) that is used during authentication
  (set-system-property-if-not-set "java.security.auth.login.config" "login.conf")
  ;;tell Kerberos to not use the cached credentials only, but ask for new ones if needed
  (set-system-property-if-not-set "javax.security.auth.useSubjectCredsOnly" "false")

  ;;set custom callback handler so we can set proxy credentials during authentication
  (Security/setProperty "auth.login.defaultCallbackHandler"
                        (.getName KerberosCallbackHandler))
  nil)
