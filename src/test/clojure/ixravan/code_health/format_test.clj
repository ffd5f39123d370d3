;; Checks that biomarker trend CSVs are read with typed columns and that only rows marked both as
;; calculated and as candidates are returned. It also checks that a row written by the biomarker
;; CSV formatter parses back with nil history scores.
(ns ixravan.code-health.format-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.biomarkers.code-markers-analysis :as cma]
            [ixravan.code-health.format :as f]
            [semantic-csv.core :as sc]))

(deftest candidate-biomarkers-are-parsed-with-typed-columns
  (let [trend (java.io.File/createTempFile "trend" ".csv")]
    (try
      (spit trend (str "name,calculated,score,candidatescore,high-resolution-score\n"
                       "a.c,true,7,1,7.25\nb.c,false,9,1,9.0\nc.c,true,4,0,4.5\n"))
      (is (= [{:name "a.c" :calculated true :score 7 :candidatescore 1 :high-resolution-score 7.25}]
             ;; b.c is dropped because calculated is false and c.c because candidatescore is 0.
             ;; Only a.c remains, with an integer score and a decimal high-resolution score.
             (f/parse-biomarkers-from trend)))
      ;; Both predicates answer true, and the row carries no last-month or last-year score.
      (sc/spit-csv trend [(cma/as-csv-format (constantly true) (constantly true)
                                             {:name "new.c" :score 8 :high-resolution-score 8.5 :lines-in-file 12})])
      (is (= [["new.c" 8.5 nil nil]]
             (map (juxt :name :high-resolution-score :last-month-high-resolution-score :last-year-high-resolution-score)
                  (f/parse-biomarkers-from trend))))
      (finally (.delete trend)))))
