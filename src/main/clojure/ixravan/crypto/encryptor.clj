;; Declares an encrypt/decrypt protocol and an implementation that passes values through unchanged.
(ns ^{:doc "Defines a protocol for encryption/decryption, with implementaions
   supplied by users of the analysis lib"}
  ixravan.crypto.encryptor)

(defprotocol Encryptor
  (encrypt [this s])
  (decrypt [this s]))

(defn ->NoEncryption []
  (reify Encryptor
    ;; Returns s exactly as given, so decrypt undoes encrypt for any input.
    (encrypt [_this s] s)
    (decrypt [_this s] s)))
