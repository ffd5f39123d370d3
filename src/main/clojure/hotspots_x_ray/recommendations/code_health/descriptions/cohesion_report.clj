;; Cohesion checks used by the descriptions to tell whether a class has (or is close to having)
;; Low Cohesion, based on its LCOM4 value in :cohesion.
(ns hotspots-x-ray.recommendations.code-health.descriptions.cohesion-report)

(defn low-cohesion?
  "At or above the LCOM4 threshold, i.e. the class has that many unrelated responsibilities."
  [{:keys [lcom4-low-cohesion] :as _ths} {:keys [cohesion] :as _details}]
  (boolean (and cohesion lcom4-low-cohesion
                (>= cohesion lcom4-low-cohesion))))

(defn potentially-low-cohesion?
  "Just below the threshold but with more than one responsibility: a class that is on its way
   to Low Cohesion."
  [{:keys [lcom4-low-cohesion] :as _ths} {:keys [cohesion] :as _details}]
  (boolean (and cohesion lcom4-low-cohesion
                (>= cohesion (max 2 (dec lcom4-low-cohesion)))
                (< cohesion lcom4-low-cohesion))))
