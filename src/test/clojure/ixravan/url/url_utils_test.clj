;; Checks parsing of an SSH remote into its parts, that an unparseable string gives nil, and that
;; user and password are masked in an HTTPS URL.
(ns ixravan.url.url-utils-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.url.url-utils :as url]))

(deftest parses-remote-urls-and-masks-credentials
  (is (= {:host "github.com" :owner-login "acme" :repo-slug "shop" :provider-id :github}
         (select-keys (url/repo-url->repo-info "git@github.com:acme/shop.git" false) [:host :owner-login :repo-slug :provider-id])))
  (is (nil? (url/repo-url->repo-info* "not a url" false)))
  (is (= "https://***@example.com/a.git" (url/mask-credentials "https://user:pw@example.com/a.git"))))
