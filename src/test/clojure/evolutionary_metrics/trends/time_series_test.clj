;; Checks that padding fills every month of the span with the filler's value and keeps the existing
;; entries.
(ns evolutionary-metrics.trends.time-series-test
  (:require [clojure.test :refer [deftest is]]
            [evolutionary-metrics.trends.dates :as dates]
            [evolutionary-metrics.trends.time-series :as sut]))

(deftest monthly-series-padded-over-the-span
  (let [ds [{:date (dates/string->date "2020-02-01") :n 3}]
        padded (sut/pad-monthly-time-series-to-ensure-date-range
                ;; 2020-01-10 to 2020-04-20 gives four month-start dates; February keeps its 3 and
                ;; the other months get :n 0.
                (fn [d] {:date d :n 0}) "2020-01-10" "2020-04-20" ds)]
    (is (= [["2020-01-01" 0] ["2020-02-01" 3] ["2020-03-01" 0] ["2020-04-01" 0]]
           (map (juxt (comp dates/date->string :date) :n) padded)))))
