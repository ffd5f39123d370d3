;; Checks that a year of samples taken from 2021-03-15 10:30 starts on 2020-04-01 and ends on the
;; given day, as date strings with no time.
(ns evolutionary-metrics.analysis.internal.sample-date-range-test
  (:require [clojure.test :refer [deftest is]]
            [clj-time.core :as tc]
            [evolutionary-metrics.analysis.internal.sample-date-range :as sut]))

(deftest one-year-of-daily-samples-aligned-to-a-month
  (let [ds (sut/sample-dates-for-1-year-from (tc/date-time 2021 3 15 10 30))]
    (is (= "2020-04-01" (first ds)))
    (is (= "2021-03-15" (last ds)))))
