;; Checks how outgoing portal requests get proxy settings, a signature and a time cap, and that
;; Kerberos logins answer name and password prompts from bound proxy credentials.
(ns lorvanor.features.network.utils-test
  (:require [clojure.test :refer [deftest is testing]]
            [lorvanor.features.network.network-config :as network-config]
            [lorvanor.features.network.utils :as utils]
            [lorvanor.features.system :as system])
  (:import (java.security Security)
           (javax.security.auth.callback Callback CallbackHandler NameCallback PasswordCallback)))

;; A portal request with proxy settings and a signature, within a time cap; Kerberos logins get the user's proxy credentials.
(deftest portal-request-with-proxy-signature-and-timeout
  ;; Binds a system whose client base URL matches the request URL used below.
  (binding [system/*system* {:ixravan.features.client.api/client {:base-url "http://portal"}}]
    (let [request (-> {:url "http://portal/activate" :form-params {:instance-id "i-1"}}
                      (utils/request-with-proxy-settings {:proxy-host "proxy" :proxy-port "3128"
                                                          :proxy-user "u" :proxy-password "p"})
                      utils/add-portal-signature)]
      ;; The string port becomes the number 3128 and :proxy-password is renamed :proxy-pass; the
      ;; result carries no :proxy-password key.
      (is (= {:proxy-host "proxy" :proxy-port 3128 :proxy-user "u" :proxy-pass "p"}
             (select-keys request [:proxy-host :proxy-port :proxy-user :proxy-pass :proxy-password])))
      ;; The 2-second task overruns the 50 ms cap, so the fallback's :slow comes back.
      (is (= :slow (utils/with-timeout 50 #(do (Thread/sleep 2000) :done) (constantly :slow))))
      (is (= :done (utils/with-timeout 2000 (constantly :done) (constantly :slow))))))
  (network-config/init)
  (is (some? (System/getProperty "java.security.krb5.conf")))
  (let [name-cb (NameCallback. "user")
        password-cb (PasswordCallback. "password" false)
        handler (-> (Class/forName (Security/getProperty "auth.login.defaultCallbackHandler") true (ClassLoader/getSystemClassLoader))
                    (.getDeclaredConstructor (make-array Class 0))
                    (.newInstance (object-array 0)))]
    ;; The handler answers the prompts from this binding, so handle must run inside it.
    (binding [network-config/*user-proxy-credentials* {:proxy-user "kerb" :proxy-password "secret"}]
      (.handle ^CallbackHandler handler (into-array Callback [name-cb password-cb])))
    (is (= "kerb" (.getName name-cb)))
    (is (= "secret" (String. (.getPassword password-cb))))))

(deftest proxy-settings-rules
  (testing "blank or malformed settings leave the request as it is"
    ;; A blank host, a port with a letter, an empty user and a nil password change nothing, and the
    ;; request's own :proxy-host stays.
    (is (= {:url "u" :proxy-host "kept"}
           (utils/request-with-proxy-settings {:url "u" :proxy-host "kept"}
                                              {:proxy-host " " :proxy-port "80a" :proxy-user "" :proxy-password nil}))))
  (testing "a numeric port is taken as it is"
    (is (= 8080 (:proxy-port (utils/request-with-proxy-settings {} {:proxy-port 8080}))))))
