;; Stand-in for flatland/useful's flatland.useful.string (Clojars only, not Maven Central or
;; Debian): switches a name between dashed and underscored style.
(ns flatland.useful.string
  (:require [clojure.string :as string]))

(defn dasherize
  "\"group_id\" becomes \"group-id\"."
  [s]
  (string/replace s "_" "-"))

(defn underscore
  "\"group-id\" becomes \"group_id\"."
  [s]
  (string/replace s "-" "_"))
