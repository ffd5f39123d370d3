(ns ixravan.code-health.format-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.code-health.format :as f]))

(deftest candidate-biomarkers-are-parsed-with-typed-columns
  (let [trend (java.io.File/createTempFile "trend" ".csv")]
    (try
      (spit trend (str "name,calculated,score,candidatescore,high-resolution-score\n"
                       "a.c,true,7,1,7.25\nb.c,false,9,1,9.0\nc.c,true,4,0,4.5\n"))
      (is (= [{:name "a.c" :calculated true :score 7 :candidatescore 1 :high-resolution-score 7.25}]
             (f/parse-biomarkers-from trend)))
      (is (= {:version 1 :markers [:m]} (f/into-json-result-format [:m])))
      (finally (.delete trend)))))
