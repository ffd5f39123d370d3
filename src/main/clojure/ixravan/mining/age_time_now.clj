;; The reference time that ages are measured from.
(ns ixravan.mining.age-time-now
  (:require [clojure.java.io :as io]
            [clj-time.coerce :as tcc]
            [semantic-csv.core :as sc]))

(defn age-reference-time
  "The time of the last commit in the technical VCS log when the project measures ages from
   the last commit, otherwise the analysis time."
  [{:keys [age-is-last-commit]} {:keys [evo-log]} analysis-time _git-client]
  (or (when (and age-is-last-commit (.exists (io/file evo-log)))
        ;; Picks the latest :date-time string by compare and parses it with clj-time. An empty log
        ;; yields nil, so the analysis time is used.
        (some->> (sc/slurp-csv evo-log) (map :date-time) seq (reduce #(if (pos? (compare %1 %2)) %1 %2))
                 tcc/from-string))
      analysis-time))
