;; Writes author-to-team and file-to-main-team CSVs and checks that both mappings drop the default
;; team. It also checks that partitioning authors by team puts unmapped authors under nil.
(ns ixravan.teams.team-mappings-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.analysis.knowledge-visualizer :as kv]
            [ixravan.analysis.paths :as paths]
            [ixravan.teams.team-mappings :as tm]))

(deftest authors-and-files-map-to-teams-except-the-default-team
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        context {:analysis-path-fn (partial paths/make-analysis-path-to dir)}]
    (try
      (spit (paths/make-analysis-path-to dir paths/author-colors-csv)
            (str "author,team\nann,Core\nbob,Web\neve," kv/default-team "\n"))
      (spit (paths/make-analysis-path-to dir paths/team-knowledge-csv)
            ;; src/b.c has the default team as its main developer, so it is left out of the file
            ;; mapping.
            (str "entity,main-dev\nsrc/a.c,Core\nsrc/b.c," kv/default-team "\n"))
      (let [author->team (tm/read-mapping-of-authors->teams context)]
        ;; eve belongs to the default team and is therefore absent.
        (is (= {"ann" "Core" "bob" "Web"} author->team))
        (is (= {"src/a.c" "Core"} (tm/read-mapping-of-file-name->teams context)))
        ;; eve is not in the mapping, so her record gets team nil and is grouped under the nil key.
        (is (= {"Core" [{:author "ann" :team "Core"}] nil [{:author "eve" :team nil}]}
               (tm/partition-by-team author->team [{:author "ann"} {:author "eve"}]))))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
