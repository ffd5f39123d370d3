;; Stand-in for buddy-core's buddy.core.codecs (not served by Maven Central or Debian): byte
;; conversions and base64, on the JDK.
(ns buddy.core.codecs
  (:import (java.nio.charset StandardCharsets)
           (java.util Base64)))

(defprotocol IByteArray
  (to-bytes [data] "The data as a byte array."))

(extend-protocol IByteArray
  (Class/forName "[B") (to-bytes [data] data)
  String (to-bytes [data] (.getBytes ^String data StandardCharsets/UTF_8)))

(defn bytes->str
  [^bytes data]
  (String. data StandardCharsets/UTF_8))

(defn bytes->b64
  "Base64 of the bytes; url-safe? picks the URL-safe alphabet without padding."
  [data url-safe?]
  (.encode (if url-safe? (.withoutPadding (Base64/getUrlEncoder)) (Base64/getEncoder)) ^bytes (to-bytes data)))
