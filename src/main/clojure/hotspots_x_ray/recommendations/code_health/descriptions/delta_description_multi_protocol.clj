;; The describe multimethod used for delta descriptions. It is called with a finding-like map
;; {:category <penalty type> :file-name :threshold :value} and dispatches on the penalty type in
;; :category; each description namespace adds the method for its own penalty type.
(ns hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol)

(defmulti describe
  "Returns {:description <string> :fix <string>} for the penalty type in :category."
  :category)
