;; Builds the start-date filter options for a team analysis from project settings and the current
;; time. A sliding-window start is used when present, otherwise a configured start date parsed in
;; the project's time zone, otherwise no filter.
(ns ixravan.sliding-window.team-analysis
  (:require [ixravan.sliding-window.hotspots :as sliding]
            [evolutionary-metrics.parsers.time-parser :as time-parser]))

(defn- ->git-start-date-time [date maybe-tz]
  ;; A missing date yields an empty map, so callers get no start filter rather than a nil entry.
  (if date
    {:filter-start-date (:git-start-date-time-object (time-parser/->git-start-date-time date maybe-tz))}
    {}))

(defn ->analysis-options
  ([{:keys [team-analysis-sliding-window-time
            team-analysis-start-date
            time-zone] :as _project}
    {:keys [age-time-now] :as _context}]
   (let [option (sliding/specific-window->analysis-start-option team-analysis-sliding-window-time age-time-now)]
     ; A sliding window start wins; otherwise fall back to the configured start date.
     (if (:filter-start-date option)
       option
       (->git-start-date-time team-analysis-start-date time-zone)))))
