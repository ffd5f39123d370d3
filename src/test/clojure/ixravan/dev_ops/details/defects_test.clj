;; Writes one defect with its creation time into a temp analysis directory, then checks the defect
;; ratio and the recovery times calculated per release.
(ns ixravan.dev-ops.details.defects-test
  (:require [clojure.test :refer [deftest is]]
            [clj-time.core :as t]
            [ixravan.analysis.paths :as paths]
            [ixravan.dev-ops.details.defects :as d]))

(deftest defect-ratio-and-time-to-recover-per-release
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        context {:analysis-path-fn (partial paths/make-analysis-path-to dir)}]
    (try
      (spit (paths/make-analysis-path-to dir paths/pm-defects-csv) "id,created\nB-1,2024-01-01T00:00:00.000Z\n")
      (let [created (d/fetch-defect-creation-times context)
            releases [{:date (t/date-time 2024 1 2) :commits [{:ticket-id "B-1"} {:ticket-id "F-2"} {:ticket-id ""}]}]
            [r] (d/time-to-recover created (d/defect-ratio created releases))]
        (is (== 0.5 (:defect-ratio r)))
        (is (= [1 2] ((juxt :n-defects :n-issues) r)))
        ;; The defect was created one day before the release, which is 24*60 = 1440 minutes. With a
        ;; single sample, the median and the upper quantile are the same.
        (is (= 1440 (:median-time-to-recover-minutes r) (:time-to-recover-upper-quantile r))))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
