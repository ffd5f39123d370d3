;; Classifies file paths as test code by case-insensitive pattern match.
(ns hotspots-x-ray.recommendations.test-smells.queries
  (:require [clojure.string :as str]))

;; A path counts as test code when it contains "test" or ".t.", ignoring case.
(defn test-code?
  [file-path]
  ;; Lower-casing lets "FooTest.java" match; some? turns the match-or-nil result into a boolean.
  (some? (re-find #"(test)|(\.t\.)" (str/lower-case file-path))))
