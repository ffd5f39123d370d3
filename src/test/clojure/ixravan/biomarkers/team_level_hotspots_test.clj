;; A team's hotspots, with supervised files as candidates, and their code health
;; recommendations and scores from the persisted details of files scored on demand.
(ns ixravan.biomarkers.team-level-hotspots-test
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [ixravan.analysis.paths :as paths]
            [ixravan.biomarkers.code-markers-analysis :as cma]
            [ixravan.biomarkers.team-level-hotspots :as team-level-hotspots]
            [ixravan.code-health.persisted-code-health-details :as code-health-details]))

(defn- temp-dir [prefix]
  (str (java.nio.file.Files/createTempDirectory prefix (make-array java.nio.file.attribute.FileAttribute 0))))

;; Twelve ifs in one method push `total` past the complex-method limit.
(def complex-java
  (str "public class Shop {\n  public int total(int a, int b) {\n"
       (str/join (map #(str "    if (a > " % ") { b++; }\n") (range 12)))
       "    return b;\n  }\n}\n"))

(deftest team-hotspots-recommendations-and-scores
  (let [dir (temp-dir "analysis")
        repo (str (temp-dir "repos") "/a")
        path-fn (partial paths/make-analysis-path-to dir)
        context {:analysis-path dir :analysis-path-fn path-fn}]
    (io/make-parents (io/file repo "Shop.java"))
    (spit (io/file repo "Shop.java") complex-java)
    (spit (io/file repo "Small.java") "public class Small {\n  int one() { return 1; }\n}\n")
    ;; Gone.java is listed but has no file on disk, and W.java belongs to team Web.
    (spit (path-fn paths/hotspots-csv) "module,revisions,code\na/Shop.java,50,20\na/Small.java,2,3\na/Gone.java,1,3\nb/W.java,10,5\n")
    (spit (path-fn paths/team-knowledge-csv) "entity,main-dev\na/Shop.java,Core\na/Small.java,Core\na/Gone.java,Core\nb/W.java,Web\n")
    ;; Small.java is marked supervise, which makes it a candidate despite its 2 revisions.
    (spit (path-fn "notes.csv") "entity,category\na/Small.java,supervise\n")
    ;; Files are scored only because code biomarkers are switched on. Each file's details are then
    ;; persisted, and the recommendations and scores are read back from them.
    (run! (partial code-health-details/persist-code-health-details-for dir)
          (cma/score-when-configured context {:calculate-code-biomarkers true :repo-paths [repo]} ["a/Shop.java" "a/Small.java" "a/Gone.java"]))
    ;; Gone.java is left out even though the team owns it. W.java belongs to another team, and an
    ;; unknown team gets no hotspots.
    (is (= ["a/Shop.java" "a/Small.java"] (team-level-hotspots/hotspots-for-team context "Core")))
    (is (= [] (team-level-hotspots/hotspots-for-team context "Nobody")))
    ;; Small.java scores cleanly, so it gets an empty recommendation list.
    (let [{shop "a/Shop.java" small "a/Small.java"} (team-level-hotspots/hotspot-recommendations-for-team context "Core")]
      (is (= ["Complex Method"] (map :title shop)))
      (is (str/includes? (:description (first shop)) "complex"))
      (is (= [] small)))
    (let [[shop small] (team-level-hotspots/hotspot-scores-for-team context "Core")]
      ;; Shop.java is scored, presentable, and not a candidate, with a score strictly between 1 and
      ;; 10.
      (is (= ["a/Shop.java" true 1 0] ((juxt :name :calculated :presentable :candidatescore) shop)))
      (is (< 1 (:high-resolution-score shop) 10))
      ;; Small.java reaches the top score of 10 in both resolutions and is three lines long.
      (is (= [10 10.0 3] ((juxt :score :high-resolution-score :lines-in-file) small))))))
