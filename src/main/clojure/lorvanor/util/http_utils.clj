;; Turns any value into a UTF-8 form-encoded query parameter string.
(ns lorvanor.util.http-utils
  (:import [java.nio.charset StandardCharsets]))

(defn encode-param
  "Encodes query string parameter. Notice, that this is different from URL encoding.
  Don't try to URL encode query params, because you'll end up with wrong values,
  e.g. spaces instead of plus."
  [param-value]
  ;; A nil value returns nil without encoding; other values go through toString, so 42 becomes
  ;; "42".
  (if-let [s (some-> param-value .toString)]
    (java.net.URLEncoder/encode s (.toString StandardCharsets/UTF_8))))
