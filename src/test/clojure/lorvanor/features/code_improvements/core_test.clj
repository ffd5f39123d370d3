;; Runs a stub Python classifier over improvements read from an analysis result directory, then
;; checks storage, lookup by type and language, recheck info and deletion for one random project
;; id.
(ns lorvanor.features.code-improvements.core-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [lorvanor.config :as config]
            [lorvanor.features.code-improvements.core :as improvements]
            [ixravan.util.json :as json]))

;; Returns the temp directory with a trailing slash, because the paths below are built by plain
;; string concatenation.
(defn- temp-dir []
  (str (.toFile (java.nio.file.Files/createTempDirectory "improvements" (make-array java.nio.file.attribute.FileAttribute 0))) "/"))

;; A classifier that scores each improvement by the size of its training data.
(def ^:private predict-py
  "import json, sys\nprint(json.dumps([len(d['tokens']) / 10 for d in json.load(sys.stdin)]))\n")

;; Improvements from an analysis are classified by the ml script, stored per project (a
;; duplicate is ignored), read back by type and language, turned into recheck info and deleted.
(deftest improvements-are-classified-stored-and-rechecked
  ;; The random project id keeps rows left by other runs out of the per-project queries.
  (let [ml-dir (temp-dir)
        result-dir (temp-dir)
        project-id (rand-int 1000000)
        improvement {:improvement-type "complex-method" :language "Java" :filename "src/A.java"
                     :commit-hash "abc123" :basic-date-time "2026-01-02T10:00:00Z" :commit-title "Split"
                     :commit-full-message "Split it" :diff "-a\n+b" :training-data {:tokens [1 2 3]}}]
    ;; Puts the stub at the classifier path under the ml directory that the redefined config points
    ;; to.
    (io/make-parents (str ml-dir "code-improvement-classifier/predict.py"))
    (spit (str ml-dir "code-improvement-classifier/predict.py") predict-py)
    ;; Three entries, the first two identical: only two rows come back below, so the duplicate is
    ;; dropped.
    (json/write [improvement improvement (assoc improvement :filename "src/B.java" :training-data {:tokens [1]})]
                (str result-dir "code_improvements.json"))
    ;; Points the ml directory at the stub only for the call that classifies and stores.
    (with-redefs [config/env (assoc config/env :ixravan-ml-dir ml-dir)]
      (improvements/add-improvements-from-analysis project-id result-dir))
    (let [stored (improvements/code-improvements-by-project-and-type project-id "complex-method" "Java")]
      ;; Each score is the token count divided by ten, so three tokens give 0.3 and one gives 0.1.
      (is (= [["src/A.java" 0.3 {:tokens [1 2 3]}] ["src/B.java" 0.1 {:tokens [1]}]]
             (map (juxt :filename :model-score :training-data) stored)))
      (is (= "-a\n+b" (:diff (first stored)))))
    (is (= {:project-id project-id :improvement-type "complex-method" :language "Java"
            :filename "src/A.java" :commit-hash "abc123"}
           ;; The generated :id differs on every run, so it is dropped before comparing.
           (dissoc (first (improvements/improvements-to-recheck project-id)) :id)))
    (improvements/delete-old-improvements project-id)
    (is (empty? (improvements/code-improvements-by-project project-id)))
    (is (= [] (improvements/code-improvements-by-project-and-type project-id "complex-method" "Java")))))
