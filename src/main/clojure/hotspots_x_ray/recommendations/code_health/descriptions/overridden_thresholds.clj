;; Builds a warning recommendation for when custom code health thresholds in the configuration
;; changed a file's score. report-overridden-thresholds first checks the threshold data and score
;; markers with overridden-thresholds?, and only then builds a map whose long description comes
;; from describe-thresholds, or else returns nil.
(ns hotspots-x-ray.recommendations.code-health.descriptions.overridden-thresholds
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as penalty-types]))

(def ^:private short-description
  "The code health score is impacted by custom thresholds in your configuration.")
(defn- describe-thresholds
  [{:keys [overridden-thresholds]} {:keys [high-resolution-score unbiased-score] :as _markers}]
  (str short-description
       " This changes the code health from " unbiased-score " (default) to "
       ;; Only the user's score goes through ratio->rounded-string; the default score is inserted
       ;; unformatted.
       (formatting/ratio->rounded-string high-resolution-score) " (your score). "
       "The following thresholds are changed: "
       (formatting/all-offenders-as-code-markup overridden-thresholds)))
(defn- overridden-thresholds?
  [{:keys [default-rules-overriden? overridden-thresholds]} {:keys [high-resolution-score unbiased-score] :as _markers}]
  ;; All three must hold. An empty override list fails on seq, and overrides that leave the score
  ;; unchanged also give no warning.
  (and default-rules-overriden? (seq overridden-thresholds) (not= high-resolution-score unbiased-score)))
(defn report-overridden-thresholds
  "The user has control over the code health thresholds. When used, we want to be transparent about it.
   Hence, include a warning that lists a) the code health impact, and b) the overriden thresholds."
  [markers ths _details]
  ;; The public function takes markers first, but both helpers expect the thresholds map first, so
  ;; the arguments are swapped here.
  (if (overridden-thresholds? ths markers)
    {:title penalty-types/custom-code-health-thresholds
     :indication vocabulary/indication-warning
     :where vocabulary/class-design
     :description (describe-thresholds ths markers)
     :short-description short-description}
    nil))
