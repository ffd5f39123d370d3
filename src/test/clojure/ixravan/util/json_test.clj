;; Checks that JSON round-trips with keyword keys and the status, body and content type of a JSON
;; response. It also checks the URL-safe base64 of a SHA-256 digest.
(ns ixravan.util.json-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.util.data :as data]
            [ixravan.util.http :as http]
            [ixravan.util.json :as json]))

(deftest json-http-and-hash-helpers
  (is (= {:a [1 2]} (json/parse-string (json/generate-string {:a [1 2]}))))
  (is (= {:status 200 :body "{}"} (select-keys (http/json-response "{}") [:status :body])))
  (is (= "application/json" (get-in (http/json-response "{}") [:headers "Content-Type"])))
  (is (= "LCa0a2j_xo_5m0U8HTBBNBNCLXBkg7-g-YpeiGJm564" (data/b64-urlsafe (data/sha256 "foo")))))
