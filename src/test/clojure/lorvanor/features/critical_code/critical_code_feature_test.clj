;; The files marked as critical code in a stored analysis, with their scores as CSV and their
;; biomarker recommendations.
(ns lorvanor.features.critical-code.critical-code-feature-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is]]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]
            [lorvanor.database.db :as db]
            [lorvanor.features.critical-code.critical-code-feature :as critical-code]))

;; Checks that only files noted as critical count, first with no notes file at all, then with one
;; critical and one supervised file.
(deftest critical-code-of-an-analysis
  (let [db-spec (db/persistent-connection)
        dir (str (java.nio.file.Files/createTempDirectory "critical-code" (make-array java.nio.file.attribute.FileAttribute 0)))
        path-fn (partial paths/make-analysis-path-to dir)
        project-id (rand-int 1000000000)
        analysis-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :project_analyses {:project_id project-id :analysis_time (java.sql.Timestamp. 0) :dir dir})))]
    ;; Before notes.csv exists the answer is nil, not an empty list.
    (is (nil? (critical-code/critical-code-defined? db-spec project-id analysis-id)))
    ;; Only the category critical selects a file; a/Small.java is marked supervise and stays out of
    ;; every result below.
    (spit (path-fn "notes.csv") "entity,category\na/Shop.java,critical\na/Small.java,supervise\n")
    (spit (path-fn paths/full-scan-code-health-csv) "name,now,rounded-score,month,year,loc-now\na/Shop.java,6.5,6,7.0,7.0,20\na/Small.java,10.0,10,10.0,10.0,3\n")
    (json/write {:version 1 :markers [{:name "a/Shop.java" :score 6
                                       :review [{:category "Complex Method" :threshold 9 :change-details [{:description "total has 14" :line-number 2}]}]}
                                      {:name "a/Small.java" :score 10 :review []}]}
                (path-fn paths/code-bio-marker-details-json))
    (is (= ["a/Shop.java"] (critical-code/critical-code-defined? db-spec project-id analysis-id)))
    ;; The CSV keeps only the critical rows of the full-scan scores and appends a presentable
    ;; column, here 1.
    (is (= "name,now,rounded-score,month,year,loc-now,presentable\na/Shop.java,6.5,6,7.0,7.0,20,1\n"
           (critical-code/critical-code-for db-spec project-id analysis-id)))
    (let [{shop "a/Shop.java" :as details} (critical-code/critical-code-details-for db-spec project-id analysis-id)]
      (is (= ["a/Shop.java"] (keys details)))
      ;; Each recommendation takes its title from the review category and its line number from the
      ;; change detail.
      (is (= [["Complex Method" 2]] (map (juxt :title :line-number) shop))))))
