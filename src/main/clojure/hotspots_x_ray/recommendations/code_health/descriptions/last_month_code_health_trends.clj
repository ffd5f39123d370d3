;; Turns a month-over-month code health comparison for one segment into recommendation entries.
;; report-trends first checks that current and last-month scores exist and are nonzero, then
;; reviews the segment through scoring. The review's findings are split into degraded and improved
;; lines, and each non-empty group becomes a single entry.
(ns hotspots-x-ray.recommendations.code-health.descriptions.last-month-code-health-trends
  (:require [clojure.string :as str]
            [hotspots-x-ray.recommendations.code-health.scoring :as scoring]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.legacy-delta-format :as legacy-delta-format]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as penalty-types]))

;; All degraded lines are joined with newlines into one description, so there is one alert however
;; many lines there are. An empty input gives an empty vector, which keeps the later into valid.
(defn- degradations->alerts [degraded]
  (if-not (empty? degraded)
    [{:title penalty-types/code-health-degradations
      :where "The code has degraded over the past month."
      :indication vocabulary/indication-problem
      :description (str/join "\n" degraded)}]
    []))

(defn- improvements->positive [improved]
  (if-not (empty? improved)
    [{:title penalty-types/code-health-improvements
      :where "The code has improved over the past month."
      :indication vocabulary/indication-good
      :description (str/join "\n" improved)}]
    []))

(defn- delta->recommendations [{:keys [findings] :as _code-health-review}]
  (let [degraded (legacy-delta-format/findings->degraded findings)
        improved (legacy-delta-format/findings->improved findings)]
    ;; Degradation alerts come first in the result, followed by improvement feedback.
    (-> (degradations->alerts degraded)
        (into (improvements->positive improved)))))

;; Both scores come from markers: the current one from :score, the previous one from
;; :last-month-details.
(defn- can-calculate-trends? [{:keys [last-month-details] :as markers} last-month-segment _code-properties-segment]
  ;; A zero score on either side, empty markers, or no last-month data for the segment rules out a
  ;; trend.
  (not (or (empty? markers)
           (= 0 (:score markers))
           (nil? last-month-segment)
           (= 0 (:score last-month-details)))))

(defn- code-health-delta-between
  "Presents the diff between two code health scores -- sampled at different points in time -- on the same module.
   This feature is used to provide feedback to the user on why a specific score degrades or improves."
  [markers segment {:keys [ths last-month-properties code-properties]}]
  (when (can-calculate-trends? markers (get last-month-properties segment) (get code-properties segment))
    (scoring/review-segment segment ths last-month-properties code-properties)))

(defn report-trends
  "We used to treat the deltas separately, but it makes more sense to add them as part of the
   other alerts, warnings, and positive feedback."
  [markers segment options]
  ;; seq turns an empty result vector into nil, so callers get nil rather than [] when there is
  ;; nothing to report.
  (-> (code-health-delta-between markers segment options)
      delta->recommendations
      seq))
