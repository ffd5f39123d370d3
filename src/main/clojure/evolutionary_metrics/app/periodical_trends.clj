;; Buckets dates and commits into weeks and months.
(ns evolutionary-metrics.app.periodical-trends
  (:require [evolutionary-metrics.trends.dates :as dates]))

(defn first-in-month-of [d]
  (-> d (.withDayOfMonth 1) .withTimeAtStartOfDay))

;; Joda's withDayOfWeek 7 is the Sunday of the Monday-based week, so a Wednesday moves forward to
;; the following Sunday, at midnight.
(defn sunday-in-the-week-of [d]
  (-> d (.withDayOfWeek 7) .withTimeAtStartOfDay))

(defn by-monthly-commits
  "Each commit's :date string becomes the first day of its month."
  [commits]
  ;; Each :date must be a yyyy-MM-dd string, and the 17th of a month becomes the 1st.
  (map #(update % :date (comp dates/date->string first-in-month-of dates/string->date)) commits))
