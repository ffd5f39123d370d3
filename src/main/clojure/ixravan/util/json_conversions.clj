;; Converts the keyword keys of nested data between kebab-case and snake_case for JSON files.
(ns ixravan.util.json-conversions
  (:require [clojure.string :as str]
            [clojure.walk :as walk]))

(defn- convert-keys [from to data]
  (walk/postwalk (fn [x]
                   (if (map? x)
                     (into {} (map (fn [[k v]]
                                     [(if (keyword? k) (keyword (str/replace (name k) from to)) k) v]))
                           x)
                     x))
                 data))

(defn ->snake [data] (convert-keys "-" "_" data))

(defn ->kebab [data] (convert-keys "_" "-" data))
