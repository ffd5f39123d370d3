;; Reports one error and one warning into a temp analysis directory and reads them back, grouped by
;; category.
(ns ixravan.errors.reporting-policy-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.analysis.paths :as paths]
            [ixravan.errors.reporting-policy :as p]))

(deftest reported-errors-and-warnings-are-persisted-in-the-analysis
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        context {:analysis-path-fn (partial paths/make-analysis-path-to dir)}]
    (try
      (p/report-error context {:description "Git failed" :remedy "Check the repo"
                               :stack-trace "boom at line 1"})
      ;; A warning with no remedy and no stack trace gets a default remedy and empty details.
      (p/report-warning context {:description ""})
      (let [{[e] "ERROR" [w] "WARNING"} (group-by :category (p/reported-errors (:analysis-path-fn context)))]
        (is (= ["Git failed" "Check the repo" "ERROR"] ((juxt :description :remedy :category) e)))
        ;; The stack trace ends up in :details; only its presence is checked.
        (is (re-find #"boom" (:details e)))
        (is (= ["" "Report as a bug to IxraVan" "WARNING" ""] ((juxt :description :remedy :category :details) w))))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
