;; Issues with extreme lead times become outliers only when the project asks for it. Otherwise the
;; issues pass through untouched, with no outliers.
(ns ixravan.analysis.project-management.issues-outliers-detection-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.analysis.project-management.issues-outliers-detection :as d]))

;; T-0 to T-6 have lead times between 0 and 13, and T-99 has 500.
(def issues (concat (map (fn [i t] {:issue (str "T-" i) :lead-time t}) (range) [10 12 11 9 10 13 0])
                    [{:issue "T-99" :lead-time 500}]))

(deftest lead-times-above-the-cutoff-are-outliers-only-when-asked-for
  (let [{:keys [sanitized outliers]} (d/outlier-aware-cycle-times {:pm-data-remove-outliers true} issues)]
    (is (= ["T-99"] (map :issue outliers)))
    ;; T-99 stays in the sanitized list with its lead time cleared to nil. The zero lead time of
    ;; T-6 is kept.
    (is (= [10 12 11 9 10 13 0 nil] (map :lead-time sanitized))))
  (is (= {:sanitized issues :outliers []}
         (d/outlier-aware-cycle-times {:pm-data-remove-outliers false} issues))))
