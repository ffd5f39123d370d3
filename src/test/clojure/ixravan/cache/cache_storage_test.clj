;; Checks that a project file cache in a temporary analysis directory hands a stored result to a
;; later storage instance, so the computation runs only once. It also checks that turning the cache
;; off makes the computation run again.
(ns ixravan.cache.cache-storage-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.cache.cache-storage :as cs]))

(deftest a-cached-result-is-reused-by-the-next-analysis
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        runs (atom 0)
        analyse (fn [storage enabled?]
                  (cs/set-up storage)
                  ;; The swap! form is only evaluated when the cache has to compute the value, so
                  ;; the run counter shows how many misses happened.
                  (let [v (cs/with-file-cache storage enabled? :scores (swap! runs inc) {:a [1 2]})]
                    (cs/tear-down storage)
                    v))]
    (try
      (is (= {:a [1 2]} (analyse (cs/local-project-cache-storage dir 7) true)))
      (is (= {:a [1 2]} (analyse (cs/local-project-cache-storage dir 7) true)))
      (is (= 1 @runs))
      (analyse (cs/local-project-cache-storage dir 7) false)
      (is (= 2 @runs))
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
