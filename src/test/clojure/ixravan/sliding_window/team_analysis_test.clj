;; Checks how the analysis options get the team analysis start: a sliding window counts back from
;; now, and otherwise a start date is read in the given time zone.
(ns ixravan.sliding-window.team-analysis-test
  (:require [clojure.test :refer [deftest is]]
            [clj-time.core :as tc]
            [ixravan.sliding-window.team-analysis :as sut]))

(deftest window-wins-else-start-date-in-time-zone
  (let [now (tc/date-time 2021 4 10)]
    (is (= {:filter-start-date (tc/date-time 2021 1 10)}
           (sut/->analysis-options {:team-analysis-sliding-window-time "3 months"} {:age-time-now now})))
    ;; Midnight on 2020-06-01 in Stockholm, which is UTC+2 in summer, is 22:00 UTC on the day
    ;; before.
    (is (tc/equal? (tc/date-time 2020 5 31 22)
                   (:filter-start-date (sut/->analysis-options {:team-analysis-start-date "2020-06-01"
                                                                :time-zone "Europe/Stockholm"}
                                                               {:age-time-now now}))))))
