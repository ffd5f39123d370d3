;; Round-trips a string through encryption. maybe-encrypt leaves ciphertext unchanged,
;; maybe-decrypt leaves plain text unchanged, and nil encrypts to an empty string.
(ns ixravan.crypto.crypto-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.crypto.crypto :as crypto]))

(deftest encrypts-and-decrypts-strings
  (let [encrypted (crypto/encrypt "secret")]
    (is (not= "secret" encrypted))
    (is (= "secret" (crypto/decrypt encrypted)))
    (is (crypto/encrypted? encrypted))
    (is (= encrypted (crypto/maybe-encrypt encrypted)))
    (is (= "plain" (crypto/maybe-decrypt "plain")))
    (is (= "" (crypto/encrypt nil)))))
