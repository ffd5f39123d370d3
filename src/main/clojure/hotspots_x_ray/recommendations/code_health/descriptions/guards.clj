;; Picks which finding, if any, to report: each candidate is a zero-arg predicate paired with the
;; finding map to report when that predicate holds.
(ns hotspots-x-ray.recommendations.code-health.descriptions.guards)

(defn report-matching-condition
  "Returns the finding of the first [pred finding] pair whose pred returns truthy, else nil."
  [possible-interpretations]
  (some (fn [[matches? finding]]
          (when (matches?)
            finding))
        possible-interpretations))
