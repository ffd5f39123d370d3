;; Checks that three commits by two authors in January and February 2020 add up to one result row
;; per month, in date order.
(ns evolutionary-metrics.analysis.author-experience-trend-test
  (:require [clojure.test :refer [deftest is]]
            [evolutionary-metrics.analysis.author-experience-trend :as sut]))

(deftest two-authors-over-two-months
  (let [cs [{:rev "1" :author "a" :date "2020-01-05"}
            {:rev "2" :author "b" :date "2020-02-03"}
            {:rev "3" :author "a" :date "2020-02-25"}]
        {:keys [analysis-result-values]} (sut/accumulated-monthly-experience cs {:complete-history-for-social true})]
    ;; Rows are dated on the first of the month, whatever day the commits fall on.
    (is (= [["2020-01-01" 1 1 1.0 100 0 0 0.0]
            ["2020-02-01" 2 3 1.5 100 0 0 0.75]]
           analysis-result-values))))
