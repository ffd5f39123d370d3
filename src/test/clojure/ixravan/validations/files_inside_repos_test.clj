;; Checks that a path under the repository comes back unchanged, and that paths escaping it raise
;; IOException.
(ns ixravan.validations.files-inside-repos-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.io :as io]
            [ixravan.validations.files-inside-repos :as v])
  (:import (java.io IOException)))

(deftest only-paths-inside-the-repo-pass
  (let [repo (.getPath (io/file (System/getProperty "java.io.tmpdir") "repo"))
        inside (.getPath (io/file repo "src" "a.clj"))]
    (is (= inside (v/throw-on-non-child-path repo inside)))
    (is (thrown? IOException (v/throw-on-non-child-path repo (str repo "/../etc/passwd"))))
    ;; A sibling directory whose name only starts with the repo name does not count as inside the
    ;; repo.
    (is (thrown? IOException (v/throw-on-non-child-path repo (str repo "x/a.clj"))))))
