;; Persists one file's code health details into a temp analysis directory and reads them back by
;; full file name. It checks the presence flag before and after the write, and that an unknown file
;; yields nil.
(ns ixravan.code-health.persisted-code-health-details-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.code-health.persisted-code-health-details :as d]))

(deftest details-are-persisted-per-file-and-read-back
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))]
    (try
      ;; The presence check takes a context map with :analysis-path, while persisting and reading
      ;; take the directory itself.
      (is (not (d/has-persisted-code-health-details? {:analysis-path dir})))
      (d/persist-code-health-details-for dir {:name "repo/src/a.c" :score 7})
      (is (d/has-persisted-code-health-details? {:analysis-path dir}))
      (is (= {:name "repo/src/a.c" :score 7} (d/code-health-details-for dir "repo/src/a.c")))
      (is (nil? (d/code-health-details-for dir "repo/src/b.c")))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
