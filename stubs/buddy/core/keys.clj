;; Stand-in for buddy-core's buddy.core.keys (not served by Maven Central or Debian): reading a PEM
;; public key (X.509 SubjectPublicKeyInfo, EC or RSA) with the JDK's KeyFactory.
(ns buddy.core.keys
  (:require [clojure.java.io :as io]
            [clojure.string :as string])
  (:import (java.security KeyFactory)
           (java.security.spec X509EncodedKeySpec)
           (java.util Base64)))

(defn public-key
  "The public key in the PEM file or resource at `path`; nil when there is no path (no key to
  read, e.g. a missing resource), so nothing can be verified with it."
  [path]
  (when path
    (let [pem (slurp (io/reader path))
          der (.decode (Base64/getMimeDecoder)
                       ^String (string/replace pem #"-----(BEGIN|END) PUBLIC KEY-----" ""))
          spec (X509EncodedKeySpec. der)]
      (some (fn [algorithm]
              (try (.generatePublic (KeyFactory/getInstance algorithm) spec)
                   (catch java.security.spec.InvalidKeySpecException _ nil)))
            ["EC" "RSA"]))))
