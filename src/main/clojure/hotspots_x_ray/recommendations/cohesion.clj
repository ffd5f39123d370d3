;; Cohesion (LCOM4) is calculated for the object-oriented languages only.
(ns hotspots-x-ray.recommendations.cohesion
  (:require [hotspots-x-ray.recommendations.code-health.supported-languages :as languages]))

(defn supports-file-type? [file-path]
  (= languages/object-oriented
     (:style (languages/filename->metadata file-path))))
