;; Checks content filter strings against a project's repository paths, with ';' between patterns.
(ns lorvanor.features.project.exclude-content-configuration-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.features.project.exclude-content-configuration :as sut]))

(deftest exclude-content-validation
  (let [spec {:repo-paths ["/src/repos/app"]}]
    (is (= [true ""] (sut/valid-content-filter? spec "app/test/**;*.md")))
    (is (false? (first (sut/valid-content-filter? spec "app/{test"))))
    ;; The message ends with the failing part of the filter.
    (is (re-find #"other$" (second (sut/valid-content-filter? spec "app/x/**;other/y"))))
    ;; A bare directory path is refused too.
    (is (re-find #"app/docs/$" (second (sut/valid-content-filter? spec "app/docs/"))))))
