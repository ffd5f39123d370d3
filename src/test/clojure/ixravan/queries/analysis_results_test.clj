;; Reads the last-commit-per-file CSV into maps from file to latest revision and from file to
;; current version. It checks that reads are cached within a scope and that a missing analysis
;; gives an empty map.
(ns ixravan.queries.analysis-results-test
  (:require [clojure.test :refer [deftest is testing]]
            [ixravan.analysis.paths :as paths]
            [ixravan.cache.core :as cache]
            [ixravan.queries.analysis-results :as r]))

(deftest the-latest-revision-of-each-file-is-read-from-the-analysis
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        path-fn (partial paths/make-analysis-path-to dir)]
    (try
      ;; src/a.c appears twice, and the later row, r3, wins.
      (spit (path-fn paths/last-commit-per-file-csv) "entity,rev,sha\nsrc/a.c,r1,s1\nsrc/b.c,r2,s2\nsrc/a.c,r3,s3\n")
      (cache/with-scoped-cache
        (is (= {"src/a.c" "r3" "src/b.c" "r2"} (r/make-file->latest-rev-from path-fn)))
        ;; This rewrite is not seen inside the scope, because the earlier read stays cached until
        ;; the scope ends.
        (spit (path-fn paths/last-commit-per-file-csv) "entity,rev,sha\nsrc/a.c,r4,s4\nsrc/b.c,r2,s2\n")
        (testing "within a scope the analysis is read once"
          (is (= "r3" (get (r/make-file->latest-rev-from path-fn) "src/a.c")))))
      ;; Outside the scope the file is read again, so r4 shows up.
      (is (= "r4" (get (r/make-file->latest-rev-from path-fn) "src/a.c")))
      (is (= {:latest-commit "r2" :sha "s2"} (get (r/make-file->current-version-from path-fn) "src/b.c")))
      ;; A directory without the CSV gives an empty map rather than an error.
      (is (= {} (r/make-file->latest-rev-from (partial paths/make-analysis-path-to (str dir "/none")))))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
