;; Converts between date strings and clj-time date-times.
(ns evolutionary-metrics.trends.dates
  (:require [clj-time.format :as f]))

;; Dates are year-month-day strings without a time.
(def ^:private date-format (f/formatters :year-month-day))

(defn string->date [s]
  (f/parse date-format s))

(defn date->string [d]
  (f/unparse date-format d))

;; The full ISO date-time, with milliseconds and offset.
(defn date-time->string [d]
  (f/unparse (f/formatters :date-time) d))

;; The ISO parser also accepts a bare date.
(defn date-time-string->date [s]
  (f/parse (f/formatters :date-time-parser) s))
