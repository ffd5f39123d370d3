;; Parses a configured start date in the project's time zone (UTC when none).
(ns evolutionary-metrics.parsers.time-parser
  (:require [clj-time.core :as tc]
            [clj-time.format :as f]))

(defn ->git-start-date-time [date maybe-tz]
  (let [tz (if maybe-tz (tc/time-zone-for-id maybe-tz) tc/utc)]
    {:git-start-date-time-object (f/parse (f/with-zone (f/formatters :date-time-parser) tz) date)}))
