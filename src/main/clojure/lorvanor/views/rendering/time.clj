;; Turns clj-time date-times into display strings for dates and hour-minute times, and turns a
;; duration in seconds into a minutes-and-seconds phrase.
(ns lorvanor.views.rendering.time
  (:require [clj-time.format :as f]
            [clj-time.core :as t]))

(def date-presentation-formatter (:year-month-day f/formatters))
;; Hour-minute output is shifted into the JVM's default time zone.
(def time-presentation-formatter (f/with-zone (:hour-minute f/formatters) (t/default-time-zone)))

(defn as-date-string [date-time]
  (f/unparse date-presentation-formatter date-time))

(defn as-time-string [date-time]
  (f/unparse time-presentation-formatter date-time))

(defn as-readable-duration [duration]
  ;; For example, 125 seconds gives 2 minutes and 5 remaining seconds, so "2 min, 5 sec".
  (let [minutes (int (Math/floor (/ duration 60)))
        remaining-seconds (- duration (* minutes 60))]
    ;; Under a minute, the minutes part is left out.
    (if (> minutes 0)
      (str minutes " min, " remaining-seconds " sec")
      (str remaining-seconds " sec"))))
