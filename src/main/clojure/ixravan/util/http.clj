;; Builds Ring response maps and reads values from incoming requests. The response and redirect
;; builders pass their maps through no-cache-response, so they carry Cache-Control no-store. The
;; content-type helpers set a type on a map they are given, and wrap-no-cache adds the same header
;; to a handler's output.
(ns ixravan.util.http
  (:require [clojure.string :as str]
            [ring.util.response :as response]))

(defn bearer-auth
  "get the token value from the authorization value
  the header values expected is 'Bearer <your_token>'"
  [request]
  ;; Returns nil when the header is absent (the "" default keeps re-matches off nil) or lacks the
  ;; case-sensitive "Bearer" prefix.
  (second
   (re-matches
    #"Bearer\s+(.+)"
    (get-in request [:headers "authorization"] ""))))

(defn no-cache-response
  [res]
  (response/header res "Cache-Control" "no-store"))

(defn wrap-no-cache [handler]
  (fn [request]
    ;; some-> leaves a nil handler result as nil instead of adding a header.
    (some-> (handler request) no-cache-response)))

(defn response
  "Create a non-cacheable Ring Response map"
  ([body status]
   (no-cache-response (response/status (response/response body) status)))
  ([body]
   (response body 200)))

(defn no-content-response []
  (response nil 204))

(defn not-found-response []
  (response nil 404))

(defn plaintext-response
  [res]
  (response/content-type res "text/plain"))

(defn json-response
  ([body status]
   (response/content-type (response body status) "application/json"))
  ([body]
   (response/content-type (response body) "application/json")))

(defn html-response
  [res]
  (-> res
      (response/content-type "text/html; charset=utf-8")))

(defn svg-response
  [res]
  (-> res
      (response/content-type "image/svg+xml")))

(defn redirect
  "See also `redirect-after-post`."
  ([url status]
   (no-cache-response (response/redirect url status)))
  ([url]
   (redirect url 302)))

(defn redirect-after-post
  "A redirect using SEE OTHER (303) status.
  This is preferable over 302 in lots of cases, especially for 'redirect after POST'.
  See https://developer.mozilla.org/en-US/docs/Web/HTTP/Redirections#temporary_redirections"
  [url]
  ;; Ring maps the :see-other keyword to status 303.
  (redirect url :see-other))

(defn get-client-ip
  [req]
  (if-let [ips (get-in req [:headers "x-forwarded-for"])]
    (-> ips
        (str/split #",")
        first)
    (:remote-addr req "127.0.0.1")))

(defn get-client-country-code
  "Returns the code of the client's current country/location, as determined by CloudFront.
  If the CF header is not present (such as on localhost), then returns nil."
  [{:keys [headers] :as _req}]
  (get headers "cloudfront-viewer-country"))
