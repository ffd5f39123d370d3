(ns ixravan.delta.legacy-delta-result-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.delta.legacy-delta-result :as legacy]))

;; Warnings on new files and degraded descriptions of existing files become findings with the
;; repository scope taken off the file name; an unsplittable description is all title.
(deftest legacy-delta-results-become-findings
  (let [result {:new-files-info {:warnings [{:name "repo/src/New.java"
                                             :review [{:title "Large Method" :where "parse"}]}]}
                :code-health-delta-descriptions [{:detailed-name "repo/src/Old.java"
                                                  :degraded ["Complex Method: handle - cc 12" "Low Cohesion"]}]
                :improvement-details [{} {}]}]
    (is (= [{:category "Large Method" :file "src/New.java" :description "parse"}
            {:category "Complex Method" :file "src/Old.java" :description "handle - cc 12"}
            {:category "Low Cohesion" :file "src/Old.java" :description nil}]
           (legacy/negative-findings* result)))
    (is (= [{:category "Large Method" :file "src/New.java"}] (take 1 (legacy/negative-findings result))))
    (is (= [["repo/src/New.java"] ["repo/src/Old.java"] 2 []]
           ((juxt legacy/new-code-with-issues legacy/degradations-existing-code legacy/improvements legacy/positive-findings)
            result)))))
