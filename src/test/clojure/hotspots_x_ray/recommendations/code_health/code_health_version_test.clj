;; Checks which code health version is picked for each file and what the language table answers.
(ns hotspots-x-ray.recommendations.code-health.code-health-version-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.code-health.code-health-version :as version]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as languages]))

(deftest versions-and-languages-by-file
  ;; For a .py file the result is a two-item vector, while Java and the no-file case give a plain
  ;; number, so callers must handle both shapes.
  (is (= [6 2] (version/code-health-version-for {} "src/app.py")))
  (is (= 6 (version/code-health-version-for {} "src/App.java")))
  (is (= 6 (version/code-health-version-for {})))
  (is (= "Clojure" (languages/filename->language "src/core.clj")))
  ;; A file with an unknown extension gives nil, not a default language.
  (is (nil? (languages/filename->language "notes.txt")))
  (is (languages/language-supported? "C++"))
  (is (contains? (languages/supported-extensions) ".java")))
