;; Reads analysis result CSVs into the rows that visualizations show.
(ns ixravan.analysis.visualization.parse-analysis-results
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]))

;; A module filter that keeps every module.
(def no-visualization-filter (constantly true))

(defn- ->number [s]
  (try (Long/parseLong s) (catch NumberFormatException _ s)))

(defn hotspots
  "Rows [module revisions loc ...] of the hotspots CSV, without its header, numbers parsed.
   Modules in `excluded` or rejected by `visualization-filter` are left out."
  [excluded visualization-filter hotspots-file]
  (with-open [r (io/reader hotspots-file)]
    (->> (rest (csv/read-csv r))
         (remove (comp (set excluded) first))
         (filter (comp visualization-filter first))
         (mapv (fn [[module & vs]] (into [module] (map ->number vs)))))))
