;; Early warnings of an analysis, stored ones joined with the code health warnings of its
;; result files.
(ns lorvanor.features.warning.warning-feature-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.analysis.analysis-warnings :as analysis-warnings]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]
            [lorvanor.database.db :as db]
            [lorvanor.features.warning.warning-feature :as warning-feature]))

(deftest early-warnings-for-an-analysis
  (let [db-spec (db/persistent-connection)
        analysis-id (rand-int 1000000000)
        dir (str (java.nio.file.Files/createTempDirectory "warnings" (make-array java.nio.file.attribute.FileAttribute 0)))]
    ;; Before anything is stored and while the directory holds no result files, the analysis has no
    ;; warnings at all, read as nil rather than an empty list.
    (is (nil? (warning-feature/all-warnings-for-analysis db-spec analysis-id dir)))
    ;; The notes-category warning with zero supervision warnings does not appear in the result
    ;; below, while the rising-hotspot one counts its two hotspots.
    (warning-feature/insert-warnings-for-analysis
     db-spec analysis-id [{::analysis-warnings/warning-type ::analysis-warnings/rising-hotspots ::analysis-warnings/hotspots ["a" "b"]}
                          {::analysis-warnings/warning-type ::analysis-warnings/notes-category-warning ::analysis-warnings/supervision-warnings 0}])
    ;; Monthly and yearly degradations add up to one declining warning for 2 files, predictions
    ;; give their own warning, and the improvements entry in this JSON produces none.
    (json/write {:code-health-degradations {:monthly [{:name "a"}] :yearly [{:name "b"}] :predictions [{:name "c"}] :improvements [{:name "d"}]}}
                (paths/make-analysis-path-to dir paths/code-health-trend-recommendations-json))
    (is (= [["Prediction: Future Code Health Decline" "Prediction: 1 file is likely to decline in Code Health"]
            ["Declining Code Health" "2 files decline in Code Health"]
            ["Rising Hotspot" "2 Rising Hotspots"]]
           (map (juxt :name :description) (warning-feature/all-warnings-for-analysis db-spec analysis-id dir))))
    ;; Improvements are read from this CSV: one data row after the header gives the one-file
    ;; improvement.
    (spit (paths/make-analysis-path-to dir paths/code-health-improvements-csv) "name\nd\n")
    (is (some #{"1 file improves in Code Health"} (map :description (warning-feature/all-warnings-for-analysis db-spec analysis-id dir))))))
