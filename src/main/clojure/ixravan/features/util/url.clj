;; Builds relative URLs from their parts, e.g. {:path ["source-code"] :query-params {"entity" "a b.clj"}}
;; gives "source-code?entity=a+b.clj".
(ns ixravan.features.util.url
  (:require [clojure.string :as string]
            [ring.util.codec :as codec]))

(defn parts->url
  [{:keys [path query-params]}]
  (cond-> (string/join "/" path)
    (seq query-params) (str "?" (codec/form-encode query-params))))
