;; Wraps Jasypt's AES256TextEncryptor around a single key read from config, giving string
;; encryption and decryption. Each call builds a fresh encryptor from that key. Nil or empty input
;; yields "" without reaching Jasypt. The helpers take a failed decryption to mean the value is
;; plaintext, so they accept values in either form.
(ns ixravan.crypto.crypto
  "Support for encryption.
  Uses AES256TextEncryptor (which uses PBEWithHMACSHA512AndAES_256 algorithm);
  see Jasypt's documentation: http://www.jasypt.org/easy-usage.html."
  (:require [lorvanor.config :refer [env]])
  (:import (org.jasypt.util.text AES256TextEncryptor)
           (org.jasypt.exceptions EncryptionOperationNotPossibleException)))

;; Evaluated once when the namespace loads.
(def encryption-key
  (:ixravan-encryption-key env))

(defn- encryptor
  "Creates a new AES256 encryptor instance using given `enc-key` as the encryptor's master password."
  [enc-key]
  (doto (AES256TextEncryptor.)
    (.setPassword enc-key)))

(defn encrypt
  "Encrypts given string using AES 256 encryptor (which uses PBEWithHMACSHA512AndAES_256 algorithm)
  and returns the base64 encoded version of the encrypted string
  Use `decrypt` to obtain a plaintext-form from an encrypted version.
  See http://www.jasypt.org/easy-usage.html."
  [s]
  ;; not-empty turns both nil and "" into the falsy branch.
  (if (not-empty s)
    (.encrypt (encryptor encryption-key) s)
    ""))

(defn decrypt
  "Decrypts the string previously encrypted via `encrypt`
  and returns its plaintext form as a string.
  Expects the encrypted string to be passed as base64 encoded string (not bytes)."
  [s]
  (if (not-empty s)
    (.decrypt (encryptor encryption-key) s)
    ""))

(defn encrypted?
  "Checks if the string is encrypted"
  [s]
  ;; Nil or "" decrypts to "" without throwing, so it counts as encrypted and maybe-encrypt returns
  ;; it unchanged.
  (try
    (do
      (decrypt s)
      true)
    (catch EncryptionOperationNotPossibleException _
      false)))

(defn maybe-decrypt
  [s]
  (try
    (decrypt s)
    ;; A value that fails to decrypt is returned as given.
    (catch EncryptionOperationNotPossibleException _
      s)))

(defn maybe-encrypt
  [s]
  (if (encrypted? s)
    s
    (encrypt s)))
