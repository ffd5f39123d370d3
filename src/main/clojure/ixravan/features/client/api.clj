;; The API client component of the features system (started from lorvanor/duct.edn with its
;; :base-url) and authed clients built from it.
(ns ixravan.features.client.api)

(defn ->authed-client
  "The system's API client with the caller's credentials, e.g. {:username \"u\" :password \"p\"}."
  [system credentials]
  (assoc (::client system) :credentials credentials))
