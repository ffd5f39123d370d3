;; Stand-in for camel-snake-kebab's camel-snake-kebab.core (not served by Maven Central or
;; Debian): case conversions of strings and keywords, keeping the type of the input unless the
;; name says otherwise.
(ns camel-snake-kebab.core
  (:require [clojure.string :as string]))

(defn- words
  [s]
  (re-seq #"[A-Z]+(?![a-z])|[A-Z]?[a-z]+|[A-Z]+|\d+" (name s)))

(defn- convert
  [s join-words]
  (let [converted (join-words (words s))]
    (if (keyword? s) (keyword converted) converted)))

(defn ->kebab-case [s] (convert s #(string/join "-" (map string/lower-case %))))

(defn ->snake_case [s] (convert s #(string/join "_" (map string/lower-case %))))

(defn ->camelCase [s] (convert s #(apply str (string/lower-case (first %)) (map string/capitalize (rest %)))))

(defn ->kebab-case-keyword [s] (keyword (->kebab-case (name s))))

(defn ->snake_case_keyword [s] (keyword (->snake_case (name s))))
