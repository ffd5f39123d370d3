(ns ixravan.analysis.analysis-context-builder-test
  (:require [clojure.java.io :as io]
            [clojure.java.shell :as shell]
            [clojure.test :refer [deftest is]]
            [clj-time.core :as time]
            [ixravan.analysis.analysis-context-builder :as builder]))

(defn- temp-dir [prefix]
  (str (.toFile (java.nio.file.Files/createTempDirectory prefix (make-array java.nio.file.attribute.FileAttribute 0)))))

(defn- git [repo & args]
  (apply shell/sh "git" "-C" repo "-c" "user.name=Ann" "-c" "user.email=ann@example.com" args))

;; A full analysis mines the project's Git history into its context and keeps the project's
;; custom rules with the results, where the context for the existing analysis reads them back;
;; invalid custom rules are reported as a warning and ignored.
(deftest contexts-for-full-and-existing-analyses
  (let [repo (temp-dir "repo")
        results (temp-dir "results")
        rules "[{\"matching_content_path\": \"src/**\", \"rules\": [{\"name\": \"Large Method\", \"weight\": 0.0}]}]"
        project {:repo-paths [repo] :global-code-health-custom-rules rules}]
    (git repo "init")
    (spit (io/file repo "a.clj") "(ns a)\n(defn f [])\n")
    (git repo "add" ".")
    (git repo "commit" "-m" "Add a")
    (let [context (builder/build-context-for-full-analysis! results project {:git-client "git"} [] (time/now) "1")
          existing (builder/build-context-for-existing-analysis (:analysis-path-fn context))]
      (is (= [[(str (.getName (io/file repo)) "/a.clj") "Ann" 2]]
             (map (juxt :entity :author :loc-added) (:commits context))))
      (is (= [{:matching_content_path "src/**" :rules [{:name "Large Method" :weight 0.0}]}]
             (:code-health-custom-rules context)
             (:code-health-custom-rules existing)))
      (is (= rules (:global-code-health-custom-rules existing))))
    (let [invalid (builder/build-context-for-full-analysis! results (assoc project :global-code-health-custom-rules "{oops")
                                                            {:git-client "git"} [] (time/now) "1")]
      (is (= [] (:code-health-custom-rules invalid)))
      (is (.exists (io/file results "analysis_errors.json"))))))
