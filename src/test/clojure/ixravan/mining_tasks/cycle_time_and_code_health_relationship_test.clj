;; Persists cycle times per file and adds full-scan code health and defect CSVs. It then runs the
;; mining task with both options on and checks the single joined statistics row.
(ns ixravan.mining-tasks.cycle-time-and-code-health-relationship-test
  (:require [clojure.test :refer [deftest is]]
            [semantic-csv.core :as sc]
            [ixravan.analysis.paths :as paths]
            [ixravan.mining-tasks.cycle-time-and-code-health-relationship :as m]))

(deftest cycle-times-by-file-are-joined-with-code-health-and-defects
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        path-fn (partial paths/make-analysis-path-to dir)]
    (try
      ;; The zero cycle time is left out of issues, total, max, mean and sd, but its added line
      ;; still counts: 5+10+1 = 16. With 60 and 480 the mean is 270, and the population sd is 210.
      (m/persist-cycle-time-by-file path-fn {"src/a.java" [{:author "y" :cycle-time 60 :loc-added 5}
                                                           {:author "x" :cycle-time 480 :loc-added 10}
                                                           {:author "x" :cycle-time 0 :loc-added 1}]})
      (spit (path-fn paths/full-scan-code-health-csv) "name,now,loc-now\nsrc/a.java,7.5,120\n")
      (spit (path-fn paths/defects-by-file-csv) "entity,matches\nsrc/a.java,3\n")
      (m/mine {:pm-costs-calculate-cycle-time-by-files true :scan-all-code-in-project true}
              {:analysis-path-fn path-fn})
      ;; slurp-csv leaves every value as a string. The language comes from the .java file.
      (is (= [{:language "Java" :code-health-now "7.5" :loc-now "120" :total-defects "3"
               :issues "2" :loc-added "16" :total "540" :max "480" :mean "270.0" :sd "210.0"}]
             (sc/slurp-csv (path-fn paths/pm-cycle-time-file-health-stats-csv))))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
