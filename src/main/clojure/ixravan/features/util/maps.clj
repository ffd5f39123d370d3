;; Maps keyed after local names, and key conversions between the database's snake_case columns and
;; the kebab-case keys used elsewhere. A trailing ? of a readable key has no place in a column name.
(ns ixravan.features.util.maps
  (:require [clojure.string :as str]))

(defn- kebab [k] (str/replace (name k) "_" "-"))

(defn- db-key [k] (keyword (str/replace (str/replace (name k) "-" "_") #"\?$" "")))

(defn ->kebab
  "The map with its snake_case keys in kebab-case."
  [m]
  (update-keys m (comp keyword kebab)))

(defn ->db-keys
  "The map with its kebab-case keys as column names."
  [m]
  (update-keys m db-key))

(defmacro map-of
  "`(map-of a b)` is `{:a a :b b}`."
  [& syms]
  (zipmap (map keyword syms) syms))

(defmacro map-of-kebab
  "Like `map-of`, with snake_case names as kebab-case keys."
  [& syms]
  (zipmap (map (comp keyword kebab) syms) syms))

(defmacro map-of-kebab?
  "Like `map-of-kebab`, for flags: each key ends in ?."
  [& syms]
  (zipmap (map #(keyword (str (kebab %) "?")) syms) syms))

(defmacro map-of-db
  "Like `map-of`, with the names as column names."
  [& syms]
  (zipmap (map db-key syms) syms))
