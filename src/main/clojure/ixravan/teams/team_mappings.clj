;; Builds author-to-team and file-to-team lookups from CSV files found through an analysis path
;; function, skipping rows assigned to the default team, and groups commits by their author's team.
(ns ixravan.teams.team-mappings
  (:require [ixravan.analysis.knowledge-visualizer :as knowledge-visualizer]
            [ixravan.analysis.paths :as paths]
            [semantic-csv.core :as sc]
            [clojure.java.io :as io])
  (:import (java.io File)))

(defn team-table->author-by-team [author-team-table]
  ;; When an author appears twice, the later row wins in the map.
  (into {} (map (juxt :author :team) 
                (remove #(= knowledge-visualizer/default-team (:team %)) author-team-table))))

(defn read-mapping-of-authors->teams
  "Returns a lookup from author -> team."
  [{:keys [analysis-path-fn]}]
  ;; A missing author CSV gives an empty lookup.
  (if (.exists ^File (io/file (analysis-path-fn paths/author-colors-csv)))
    (team-table->author-by-team (sc/slurp-csv (analysis-path-fn paths/author-colors-csv)))
    {}))

(defn read-mapping-of-file-name->teams
  "Returns a lookup from file -> team."
  [{:keys [analysis-path-fn]}]
  (into {} (map (juxt :entity :main-dev) 
                (remove #(= knowledge-visualizer/default-team (:main-dev %))
                        (sc/slurp-csv (analysis-path-fn paths/team-knowledge-csv))))))

(defn partition-by-team [author->team commits]
  (->> commits
       (map (fn [{:keys [author] :as c}]
              ;; Authors absent from the lookup get a nil team, so they group under the nil key.
              (assoc c :team (author->team author))))
       (group-by :team)))
