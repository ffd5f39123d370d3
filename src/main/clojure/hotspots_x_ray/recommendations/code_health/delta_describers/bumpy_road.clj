;; Bumpy-road penalty implementations of the api multimethods change-details and threshold, both
;; selected by p/bumpy-road. Change-details passes the bumps-by-severity maps of the old and new
;; code to c/change-details under :bumps, with a callback that turns each change type into a
;; sentence. Threshold reports the minimum nesting level counted as a bump.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.bumpy-road
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]))

(defn- change-details
  [{:keys [min-bump-nesting-level-of-interest] :as _thresholds} old-code new-code]
  (c/change-details (get-in old-code [:bumps :bumps-by-severity])
                    (get-in new-code [:bumps :bumps-by-severity])
                    :bumps
                    ;; The case has no default branch, so any change type other than these five
                    ;; throws IllegalArgumentException. "unchanged" and "introduced" give the same
                    ;; text, which cites the minimum nesting level from the thresholds.
                    (fn [change-type name value-before value]
                      (case change-type
                        "improved"
                        (format "%s decreases from %d to %d logical blocks with deeply nested code, threshold is one single block per function"
                                name value-before value)
                        "degraded"
                        (format "%s increases from %d to %d logical blocks with deeply nested code, threshold is one single block per function"
                                name value-before value)
                        "unchanged"
                        (format
                         "%s has %d blocks with nested conditional logic. Any nesting of %d or deeper is considered. Threshold is one single, nested block per function"
                         name value min-bump-nesting-level-of-interest)
                        "introduced"
                        (format
                         "%s has %d blocks with nested conditional logic. Any nesting of %d or deeper is considered. Threshold is one single, nested block per function"
                         name value min-bump-nesting-level-of-interest)
                        "fixed"
                        (format "%s is no longer above the threshold for logical blocks with deeply nested code" name)))))

;; Only the thresholds and the two code snapshots are used; category and change type are ignored
;; here.
(defmethod api/change-details p/bumpy-road [{:keys [ths old-code new-code]} _category _change-type]
  (change-details ths old-code new-code))

;; Gives nil when the thresholds map lacks the key.
(defmethod api/threshold p/bumpy-road [{:keys [ths]} _category]
  (:min-bump-nesting-level-of-interest ths))
