;; Turns a parsed listener's nesting-complexity results into plain Clojure maps, using Java interop
;; getters for the complexity value, nesting shapes and complex conditionals.
(ns hotspots-x-ray.recommendations.complexity.nested-complexity-extractors)

(defn ->nesting-shape
  [shapes]
  ;; Lazy, so the getters run only when the result is consumed.
  (map 
    (fn [shape] {:loc (.linesOfCode shape) :depth (.depth shape)}) 
    shapes)) 

(defn ->complex-conditional
  [conditionals]
  (map
    (fn [conditional] {:start-line (.startLine conditional) :end-line (.endLine conditional) :branches (.numberOfBranches conditional)})
    conditionals))

;; The complexity value is converted to a string.
(defn fetch-cc-value
  [listener]
  {
    :nested-complexity (str (.complexityValue listener))
    :nesting-shape (->nesting-shape (.shapes listener))
    :complex-conditionals (->complex-conditional (.complexConditionals listener))
  })
