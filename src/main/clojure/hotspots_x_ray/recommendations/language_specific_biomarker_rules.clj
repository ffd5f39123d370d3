;; The signature of the code health configuration an analysis runs with: a SHA-256 of its rule
;; sets, kept in the results so that cached scores computed under other rules can be told apart.
(ns hotspots-x-ray.recommendations.language-specific-biomarker-rules
  (:require [buddy.core.hash :as hash]))

(def ^:private signature-file "code_health_config_signature.txt")

(defn persist-code-health-config-signature
  [_project {:keys [analysis-path-fn code-health-custom-rules]}]
  (spit (analysis-path-fn signature-file)
        (apply str (map #(format "%02x" %) (hash/sha256 (pr-str code-health-custom-rules))))))
