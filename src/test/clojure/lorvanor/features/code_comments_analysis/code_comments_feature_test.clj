;; Checks how a code comment pattern splits at its trailing (?#name) group, and that only patterns
;; that fail to compile as regexes are reported.
(ns lorvanor.features.code-comments-analysis.code-comments-feature-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.features.code-comments-analysis.code-comments-feature :as comments]))

(deftest validates-comment-patterns
  (is (= {:complete "TODO.*(?#todos)" :biomarker-comment-regex-name "todos" :biomarker-comment-regex "TODO.*"}
         (comments/split-code-comment-pattern-into-regex-and-name "TODO.*(?#todos)")))
  ;; HACK has no name group yet gives no error; only the unbalanced FIX(ME is reported.
  (is (= ["Code comment pattern  \"FIX(ME\" is not a valid regex"]
         (comments/validate-code-comments-biomarker-config {:code-comments-biomarker-config ["TODO(?#t)" "FIX(ME(?#f)" "HACK"]}))))
