;; Adds the deepest nesting depth and the name of its owner to a map of code properties.
(ns hotspots-x-ray.recommendations.code-health.smells.nested-complexity)

(defn- max-nested-in
  [sorted-vs]
  ;; Expects entries sorted deepest first; an empty input falls back to depth 0 named "<unknown>".
  (or
   (first sorted-vs)
   {:name "<unknown>" :nested-complexity 0}))

(defn persist-max-nested-in
  [sorted-vs nested-code-properties]
  (let [max-nested (max-nested-in sorted-vs)]
    (merge nested-code-properties
                    {:max-nested-complexity-depth (:nested-complexity max-nested)
                     :max-nested-complexity-depth-name (:name max-nested)})))
