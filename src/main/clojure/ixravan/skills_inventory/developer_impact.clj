;; When each developer started to contribute, from the technical VCS log of an analysis.
(ns ixravan.skills-inventory.developer-impact
  (:require [semantic-csv.core :as sc]
            [ixravan.analysis.paths :as paths]))

(defn contributors->first-contribution-date
  "Returns a map from author to the date (yyyy-MM-dd) of the author's first commit."
  [{:keys [analysis-path-fn]}]
  (reduce (fn [acc {:keys [author date]}]
            (update acc author #(if (or (nil? %) (neg? (compare date %))) date %)))
          {}
          (sc/slurp-csv (analysis-path-fn paths/technical-vcs-log))))
