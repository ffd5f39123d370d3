;; Queries on code health scores. A score of 0 or a missing score means that no code health was
;; computed for the file.
(ns ixravan.code-health.queries)

(defn valid-score? [score]
  (and (number? score)
       (pos? score)))
