;; Checks that analysis result directories are created fresh under the configured results root, and
;; the flag returned when no cloned-repositories root is configured.
(ns lorvanor.features.project.auto-generated-paths-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.io :as io]
            [lorvanor.config :as config]
            [lorvanor.features.project.auto-generated-paths :as auto-paths]))

;; Each call makes a new, uniquely named directory under the configured root.
(deftest fresh-directories-under-the-configured-roots
  ;; Two calls in a row must give different directories.
  (let [first-results (auto-paths/for-analysis-results)
        second-results (auto-paths/for-analysis-results)
        dir (io/file (:analysis-destination first-results))]
    (is (:fixed_results_root first-results))
    (is (.isDirectory dir))
    (is (= (.getCanonicalFile (io/file (:ixravan-analysis-results-root config/env)))
           (.getCanonicalFile (.getParentFile dir))))
    ;; Directory names are 40 lowercase hex characters.
    (is (re-matches #"[0-9a-f]{40}" (.getName dir)))
    (is (not= (:analysis-destination first-results) (:analysis-destination second-results))))
  ;; Without a configured root the result holds only the false flag.
  (with-redefs [config/env (dissoc config/env :ixravan-cloned-repositories-root)]
    (is (= {:fixed_repo_roots false} (auto-paths/for-cloned-remotes)))))
