;; Queries on the goals that users set on files of an analysis. The goals are read from notes.csv in
;; the analysis directory, one row per file with its :entity name and goal :category. A missing file
;; means that no goals are set.
(ns ixravan.note-watch.goal-queries
  (:require [clojure.java.io :as io]
            [semantic-csv.core :as sc]))

(def notes-csv "notes.csv")

;; Goals of these categories put a file under supervision, which makes it a hotspot candidate.
(def ^:private supervised-categories #{"supervise" "refactor"})

(def ^:private critical-categories #{"critical"})

(defn- goals-in [{:keys [analysis-path-fn] :as _context}]
  (let [f (io/file (analysis-path-fn notes-csv))]
    (if (.exists f) (sc/slurp-csv f) [])))

(defn- files-with-goals-of [categories context]
  (mapv :entity (filter (comp categories :category) (goals-in context))))

(defn files-with-goals-in [context]
  (mapv :entity (goals-in context)))

(defn hotspot-candidate-code [context]
  (files-with-goals-of supervised-categories context))

(defn code-marked-as-critical [context]
  (files-with-goals-of critical-categories context))
