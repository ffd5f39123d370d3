;; Stand-in for buddy-sign's buddy.sign.compact (not served by Maven Central or Debian): data frozen
;; with nippy and signed into "payload.signature.stamp" (URL-safe base64), with HMAC (:hs256) or
;; ECDSA (:es256) on the JDK; unsign checks the signature and the :max-age in seconds.
(ns buddy.sign.compact
  (:require [clojure.string :as string]
            [taoensso.nippy :as nippy])
  (:import (java.nio ByteBuffer)
           (java.security PrivateKey PublicKey Signature)
           (java.util Arrays Base64)
           (javax.crypto Mac)
           (javax.crypto.spec SecretKeySpec)))

(defn- b64 [^bytes bs] (.encodeToString (.withoutPadding (Base64/getUrlEncoder)) bs))

(defn- unb64 [^String s] (.decode (Base64/getUrlDecoder) s))

(defn- hmac [^bytes input key]
  (let [mac (Mac/getInstance "HmacSHA256")]
    (.init mac (SecretKeySpec. (if (string? key) (.getBytes ^String key "UTF-8") key) "HmacSHA256"))
    (.doFinal mac input)))

;; Only :es256 gets a Signature here, with :hs256 handled apart in sign and unsign; the other
;; algorithms buddy-sign supports, such as :hs512 or :rs256, throw in this stub.
(defn- signer [alg]
  (case alg
    :es256 (Signature/getInstance "SHA256withECDSA")
    (throw (ex-info (str "Unsupported algorithm " alg) {:type :validation :cause :algorithm}))))

(defn- concat-bytes [^bytes a ^bytes b]
  (let [out (Arrays/copyOf a (+ (alength a) (alength b)))]
    (System/arraycopy b 0 out (alength a) (alength b))
    out))

(defn- stamp-bytes [seconds] (.array (.putLong (ByteBuffer/allocate 8) seconds)))

(defn- now-seconds [] (quot (System/currentTimeMillis) 1000))

(defn sign
  [data key {:keys [alg] :or {alg :hs256}}]
  (let [payload (nippy/freeze data)
        stamp (stamp-bytes (now-seconds))
        input (concat-bytes payload stamp)
        signature (if (= :hs256 alg)
                    (hmac input key)
                    (let [s (signer alg)] (.initSign s ^PrivateKey key) (.update s input) (.sign s)))]
    (string/join "." [(b64 payload) (b64 signature) (b64 stamp)])))

(defn unsign
  [message key {:keys [alg max-age] :or {alg :hs256}}]
  (let [[payload signature stamp] (map unb64 (string/split message #"\." 3))
        input (concat-bytes payload stamp)
        valid? (if (= :hs256 alg)
                 (Arrays/equals ^bytes (hmac input key) ^bytes signature)
                 (let [s (signer alg)] (.initVerify s ^PublicKey key) (.update s input) (.verify s signature)))]
    (when-not valid?
      (throw (ex-info "Message seems corrupt or manipulated." {:type :validation :cause :signature})))
    (when (and max-age (> (- (now-seconds) (.getLong (ByteBuffer/wrap stamp))) max-age))
      (throw (ex-info "Token is older than max-age" {:type :validation :cause :max-age})))
    (nippy/thaw payload)))
