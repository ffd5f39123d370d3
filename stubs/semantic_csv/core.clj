;; Stand-in for semantic-csv's semantic-csv.core (not served by Maven Central or Debian): CSV files
;; as maps keyed by the header's keywords, on clojure.data.csv.
(ns semantic-csv.core
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]
            [clojure.string :as string]))

(defn slurp-csv
  "The rows of a CSV file as maps from the header's keywords to string values."
  [file]
  (with-open [r (io/reader file)]
    (let [[header & rows] (csv/read-csv r)]
      (mapv #(zipmap (map keyword header) %) rows))))

(defn spit-csv
  "Writes maps as CSV rows under a header of the first map's keys."
  [file rows]
  (with-open [w (io/writer file)]
    (let [columns (keys (first rows))]
      (csv/write-csv w (cons (map name columns) (map #(map % columns) rows))))))

(defn cast-with
  "Applies each column's cast function to that column of every row."
  [casts rows]
  (map (fn [row] (reduce-kv (fn [row k f] (if (contains? row k) (update row k f) row)) row casts)) rows))

(defn- cast-string [parse]
  (fn [v] (if (string? v) (when-not (string/blank? v) (parse (string/trim v))) v)))

(def ->int (cast-string #(Long/parseLong %)))
(def ->double (cast-string #(Double/parseDouble %)))
(def ->boolean (cast-string #(Boolean/parseBoolean %)))
