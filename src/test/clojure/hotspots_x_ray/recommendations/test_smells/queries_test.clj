;; Paths are classified as test code by file name, such as a Test suffix or a .t.pl extension.
(ns hotspots-x-ray.recommendations.test-smells.queries-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.test-smells.queries :as queries]))

(deftest test-code-paths
  (is (queries/test-code? "src/FooTest.java"))
  (is (queries/test-code? "lib/parser.t.pl"))
  (is (not (queries/test-code? "src/main/Foo.java"))))
