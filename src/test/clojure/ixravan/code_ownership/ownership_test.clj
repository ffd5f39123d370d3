;; Mines ownership from CODEOWNERS and .gitattributes files in two repositories into a JSON file
;; under the analysis path. It then resolves owners for paths prefixed by the repository directory
;; name.
(ns ixravan.code-ownership.ownership-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.io :as io]
            [ixravan.code-ownership.ownership :as o]))

(deftest codeowners-are-mined-to-json-and-the-last-matching-pattern-wins
  (let [root (.toFile (java.nio.file.Files/createTempDirectory "co" (make-array java.nio.file.attribute.FileAttribute 0)))
        repo (io/file root "shop")
        context {:analysis-path-fn #(str (io/file root %))}]
    (try
      (.mkdirs (io/file repo ".github"))
      (spit (io/file repo ".github/CODEOWNERS")
            "# owners\n*.js @octocat @github/js\ndocs/ docs@example.com\n/src/core/ @core\n")
      (.mkdirs (io/file root "attrs"))
      ;; Only the line with owners= yields owners; the text=auto and binary lines give none, so
      ;; logo.png has no owner.
      (spit (io/file root "attrs/.gitattributes") "* text=auto\n*.png binary\n/src/** owners= a@x.com,b@x.com\n")
      (o/mine-from-text-files {:repo-paths [(.getPath repo) (.getPath (io/file root "attrs"))]
                               :code-ownership-source-file-names ["CODEOWNERS" ".github/CODEOWNERS" ".gitattributes"]}
                              context "owners.json")
      (let [owners (o/read-parsed-owners context "owners.json")]
        (is (= [["@octocat" "@github/js"] ["docs@example.com"] ["@core"] [] []]
               ;; README matches no pattern and other/x.js names no mined repository, so both give
               ;; empty vectors.
               (map (partial o/ownership-of owners)
                    ["shop/web/app.js" "shop/docs/a/b.md" "shop/src/core/x.js" "shop/README" "other/x.js"])))
        (is (= [["a@x.com" "b@x.com"] []] (map (partial o/ownership-of owners) ["attrs/src/a.c" "attrs/logo.png"]))))
      ;; A missing owners file reads as an empty map rather than raising an error.
      (is (= {} (o/read-parsed-owners context "absent.json")))
      (finally (run! #(.delete %) (reverse (file-seq root)))))))
