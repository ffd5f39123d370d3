;; Helpers shared by the analytics integrations.
(ns lorvanor.analytics.util
  (:import (javax.crypto Mac)
           (javax.crypto.spec SecretKeySpec)))

(defn anonymize-string
  "A stable, non-reversible stand-in for `s`: its HMAC-SHA256 keyed by `secret`, as lower-case hex.
  The same string and secret always give the same result; nil for a nil `s`."
  [^String s ^String secret]
  ;; A nil s returns nil before any Mac is made; (str secret) lets a non-string secret be used, and
  ;; its UTF-8 bytes form the key.
  (when s
    ;; A new Mac on each call, because a Mac instance holds state between init and doFinal.
    (let [mac (Mac/getInstance "HmacSHA256")]
      (.init mac (SecretKeySpec. (.getBytes (str secret) "UTF-8") "HmacSHA256"))
      ;; Each digest byte becomes two lower-case hex digits, and format treats a negative byte as
      ;; unsigned, so the result is always 64 characters.
      (apply str (map #(format "%02x" %) (.doFinal mac (.getBytes s "UTF-8")))))))
