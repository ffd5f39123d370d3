;; The programming language of a file, by its extension.
(ns ixravan.mining-tasks.language-queries
  (:require [hotspots-x-ray.recommendations.code-health.supported-languages :as languages]))

(defn file->programming-language [file-name]
  (or (languages/filename->language file-name) "Unknown"))
