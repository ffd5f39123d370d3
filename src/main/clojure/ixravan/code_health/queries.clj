;; Queries on code health scores. A score of 0 or a missing score means that no code health was
;; computed for the file.
(ns ixravan.code-health.queries)

(defn valid-score? [score]
  (and (number? score)
       (pos? score)))

;; Rows of the full-scan code health CSV (string values) to a lookup from file name to its
;; current score; an empty score reads as nil.
(defn scores->health-by-file-lookup [scores]
  (into {}
        (map (fn [{:keys [name now]}] [name (parse-double (str now))]))
        scores))
