;; Code health biomarkers of a stored analysis, pre-calculated or scored on demand from the
;; project's repository, and the system-wide hotspot recommendations and scores.
(ns lorvanor.features.biomarkers.biomarkers-feature-test
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [ixravan.analysis.paths :as paths]
            [ixravan.code-health.persisted-code-health-details :as code-health-details]
            [ixravan.util.json :as json]
            [lorvanor.database.db :as db]
            [lorvanor.features.biomarkers.biomarkers-feature :as biomarkers]))

;; Creates a fresh directory under the system temp root and returns its path as a string; the empty
;; FileAttribute array fills the Java varargs parameter.
(defn- temp-dir [prefix]
  (str (java.nio.file.Files/createTempDirectory prefix (make-array java.nio.file.attribute.FileAttribute 0))))

;; Bumps of nesting 2, a complex conditional on line 8, nesting 4, and three functions of a high mean complexity.
(def ^:private order
  (str "class Order {\n  int total(int a, int b) {\n    if (a > 0) {\n      if (b > 0) {\n        a++;\n      }\n    }\n"
       "    if (a > 1 && b > 1 || a > 9) {\n      while (b > a) {\n        for (;;) {\n          if (b > 2) {\n"
       "            b++;\n          }\n        }\n      }\n    }\n    return a;\n  }\n"
       "  int one(int a) { if (a > 0 && a < 9 || a == 5) { return 1; } return 0; }\n"
       "  int two(int a) { if (a > 0 && a < 9 || a == 5) { return 1; } return 0; }\n}\n"))

;; Builds one project with one repository and one analysis, then reads markers three ways: from the
;; analysis's bio-marker JSON (Shop), by scoring repository files that have no JSON entry (Small,
;; Order), and from persisted code health details, which the last assertion shows take precedence.
(deftest biomarkers-of-an-analysis
  ;; The random suffix gives each run its own project name in the persistent database.
  (let [db-spec (db/persistent-connection)
        dir (temp-dir "biomarkers")
        repo (str (temp-dir "repos") "/a")
        config-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :analysis_config {:vcs "git"})))
        project-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :project {:name (str "markers-" (random-uuid)) :config config-id})))
        analysis-id (db/auto-generated-key-from (first (jdbc/insert! db-spec :project_analyses {:project_id project-id :analysis_time (java.sql.Timestamp. 0) :dir dir})))]
    ;; Links the project to the repository directory a, whose name prefixes every file name used
    ;; below.
    (jdbc/insert! db-spec :project_repositories {:project_id project-id :path repo})
    (io/make-parents (io/file repo "Small.java"))
    (spit (io/file repo "Small.java") "public class Small {\n  int one() { return 1; }\n}\n")
    ;; Pre-calculated markers exist for a/Shop.java only; that file is never written to the
    ;; repository, so its results can come only from this JSON.
    (json/write {:version 1 :markers [{:name "a/Shop.java" :score 6 :high-resolution-score 6.5 :details [["Complex Method" 3]]
                                       :review [{:category "Complex Method" :threshold 9 :change-details [{:description "total has 14" :line-number 2}]}]}]}
                (paths/make-analysis-path-to dir paths/code-bio-marker-details-json))
    (is (some #{".java"} (biomarkers/supported-file-types)))
    (let [{:keys [score raw-details recommendations]} (biomarkers/recommendations-for db-spec project-id analysis-id "a/Shop.java")
          [{:keys [title source-code-url]}] recommendations]
      ;; The raw detail pair ["Complex Method" 3] comes back joined as "Complex Method: 3", and the
      ;; title is the review's category.
      (is (= [6 ["Complex Method: 3"] "Complex Method"] [score raw-details title]))
      (is (re-find #"source-code\?.*line-number=2" source-code-url)))
    ;; Small.java has no JSON entry, so it is scored from the file on disk: one trivial method
    ;; gives 10 and no recommendations.
    (is (= [10 []] ((juxt :score :recommendations) (biomarkers/recommendations-for db-spec project-id analysis-id "a/Small.java"))))
    ;; Written only now, so just this and later lookups can see Order.java.
    (spit (io/file repo "Order.java") order)
    ;; Indexes the recommendations by title; if two shared a title, the later one would win.
    (let [by-title (into {} (map (juxt :title identity))
                         (:recommendations (biomarkers/recommendations-for db-spec project-id analysis-id "a/Order.java")))]
      (is (str/includes? (:description (by-title "Bumpy Road Ahead")) "considered a bump is 2 levels"))
      (is (str/includes? (:description (by-title "Deep, Nested Complexity")) "Java language is 4 levels"))
      (is (str/includes? (:fix (by-title "Overall Code Complexity")) "object-oriented language like Java"))
      (is (re-find #"line-number=8" (:source-code-url (by-title "Complex Conditional")))))
    ;; Grouped by file name; Shop's single review category yields one recommendation.
    (is (= ["Complex Method"] (map :title (get (biomarkers/hotspot-recommendations-by-file db-spec project-id analysis-id nil) "a/Shop.java"))))
    ;; Score and high-resolution score come straight from the JSON marker: 6 and 6.5.
    (is (= [["a/Shop.java" 6 6.5]] (map (juxt :name :score :high-resolution-score) (biomarkers/hotspot-scores db-spec project-id analysis-id ""))))
    (is (= [] (biomarkers/teams db-spec project-id analysis-id)))
    ;; Persists details for Small.java in the analysis directory; the next lookup returns 7 instead
    ;; of the 10 scored from disk.
    (code-health-details/persist-code-health-details-for dir {:name "a/Small.java" :score 7 :review []})
    (is (= 7 (:score (biomarkers/recommendations-for db-spec project-id analysis-id "a/Small.java"))))))
