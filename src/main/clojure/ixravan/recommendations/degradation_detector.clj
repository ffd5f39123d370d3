;; Sorts a file's change in code health, between its current score and a historic sample picked by
;; a period key, into a degradation, an improvement or a predicted slide. Each public function
;; looks up the sample with some->>, so a missing or filtered sample ends the chain with nil rather
;; than false. The degradation check only runs when the current score is below the project's alert
;; level.
(ns ixravan.recommendations.degradation-detector
  (:require [hotspots-x-ray.recommendations.code-health-analysis :as cha]))

;; Used when the project has no alert level of its own, so any score below 10 passes the alert
;; check.
(def default-code-health-alert-level 10)

(defn code-health-alert-level-from [{:keys [code-health-alert-level]
                                     :or {code-health-alert-level default-code-health-alert-level}
                                     :as _project}]
  code-health-alert-level)

(defn- code-health-below?
  "Aovoid noise by alerting on minor degradations in health code (e.g. 10.00 -> 9.33)"
  [project now historic-sample]
  ;; Returns the historic sample rather than a boolean, so it can feed the next step of the some->>
  ;; chain in degrades-from.
  (when (< now (code-health-alert-level-from project))
    historic-sample))

(def ^:private minimal-code-health-detla-for-report 0.1)

(defn- code-health-degradation?
  "We consider it a degradation when the health has went down to a
   full, lower level OR when it has gone down more than a half step;
   Other fractional degradations are used to predict degradations."
  [now previous-health]
  (or (< (Math/floor now) ;; full level degradation, e.g 10.3 -> 9.9
         (Math/floor previous-health))
      ;; The comparison is strict: a drop equal to the delta is not a degradation, while a rise
      ;; equal to it counts as an improvement.
      (< minimal-code-health-detla-for-report (- previous-health now)) ;; drop larger than the minimal reported delta
      ))

(defn degrades-from [project sample-period {:keys [now] :as health-trend}]
  (some->> (get health-trend sample-period)
           (code-health-below? project now)
           (code-health-degradation? now)))

(defn- code-health-improvement?
  "Reporting too small code health deltas as improvement can easily become ridiculous: maybe we 
   just deleted a single line of code, and that was enough to push us from 8.54321 to 8.54322."
  [now previous-health]
  (<= minimal-code-health-detla-for-report (- now previous-health)))

(defn- has-historic-code-health-score? [historic-score]
  ;; Passes the score on unless it is the no-score sentinel, which ends the chain with nil.
  (when-not (= cha/no-high-resolution-score historic-score)
    historic-score))

(defn improves-from [sample-period {:keys [now] :as health-trend}]
  (some->> (get health-trend sample-period)
           has-historic-code-health-score?
           (code-health-improvement? now)))

(def ^:private but-downwards-slope? <)

(defn- likely-to-degrade?
  "A team needs to watch any file on a downwards slope. Here we predict
   based on a fractional degradation."
  [now previous-health]
  ;; Catches the drops that the degradation test lets through: 8.5 -> 8.45 keeps floor 8 and falls
  ;; only 0.05.
  (and (not (code-health-degradation? now previous-health))
       (but-downwards-slope? now previous-health)))

;; Unlike degrades-from, this checks neither the alert level nor the no-score sentinel.
(defn degrading-trend-detected-for [sample-period {:keys [now] :as hotspot}]
  (some->> (get hotspot sample-period)
           (likely-to-degrade? now)))
