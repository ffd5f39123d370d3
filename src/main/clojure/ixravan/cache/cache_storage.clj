;; Decides where analysis caches are read from and where new ones are written. A storage record
;; holds a read dir (one subdir per project under a base dir) and an output dir. set-up creates the
;; output dir, and tear-down swaps the output in for the old project cache. with-file-cache hands
;; both dirs to file-cache, or nil for each when caching is disabled.
(ns ^{:doc "This namespace takes care of activities of preparing and cleaning up cache that is
  used in analysis."} ixravan.cache.cache-storage
  (:require [babashka.fs :as fs]
            [clojure.java.io :as io]
            [ixravan.cache.file-cache :as file-cache]
            [taoensso.timbre :as log])
  (:import (java.io File)
           (java.nio.file CopyOption Files StandardCopyOption)
           (java.nio.file.attribute FileAttribute)))

(defprotocol AnalysisCacheStorage
  (caches-dir [this] "Dir where caches from previous analysis reside")
  (caches-output-dir [this] "Dir where new caches should be written.")
  (set-up [this] "This step is called before analysis starts.")
  (tear-down [this] "This step is called after analysis ends."))

(defn- cache-path
  "Local storage path for the cache."
  [base-dir project-id]
  ;; The project id is stringified, so base "/c" with id 42 gives /c/42.
  (io/file base-dir (str project-id)))

(defn temp-output-dir
  ;; The base folder is created first because createTempDirectory needs an existing parent, which
  ;; keeps new output beside the caches it will replace.
  ([base-folder] (let [base-f (doto (io/file base-folder)
                                .mkdirs)]
                   (.toFile (Files/createTempDirectory (.toPath ^File base-f)
                                                       "ixravan"
                                                       (make-array FileAttribute 0)))))

  ;; Without a base folder the dir lands in the JVM's default temp location.
  ([] (.toFile (Files/createTempDirectory "ixravan"
                                          (make-array FileAttribute 0)))))

(defrecord LocalProjectCacheStorage [^File caches-dir ^File output-dir]
  AnalysisCacheStorage
  (tear-down [_this]
    ;; Read-only storage has a nil output-dir, so its tear-down leaves the existing cache
    ;; untouched.
    (when (and caches-dir output-dir) ; only replace the old dir if both dirs are set.
      ;; we're essentially replacing the original cache with the output.
      (fs/delete-tree caches-dir)
      ;; The old tree is deleted first because REPLACE_EXISTING cannot overwrite a non-empty
      ;; directory.
      (log/infof "Moving cache from %s to %s" output-dir caches-dir)
      (Files/move (.toPath (io/file output-dir))
                  (.toPath (io/file caches-dir))
                  (into-array CopyOption [StandardCopyOption/REPLACE_EXISTING]))))
  (caches-output-dir [_this] output-dir)
  (caches-dir [_this] caches-dir)
  ;; some-> skips mkdirs when output-dir is nil.
  (set-up [_this] (some-> output-dir
                          .mkdirs)))

(defn local-project-cache-storage
  "Local project cache storage stores caches in a dir on disk, one subdir per project.

  When analysis starts, caches are read from this folder, and the output is to a temp folder
  in the base-dir. When analysis ends, the original dir is deleted and temp dir is moved
  to replace it."
  [base-dir project-id]
  (->LocalProjectCacheStorage (cache-path base-dir project-id)
                              ;; The temp output dir is created on disk as soon as this is called.
                              (temp-output-dir base-dir)))

(defn read-only-cache-storage
  "Same as local-project-cache-storage, but the output dir is nil, so no cache writing is done,
  only reads. Useful for xray."
  [base-dir project-id]
  (->LocalProjectCacheStorage (cache-path base-dir project-id)
                              nil))

(def no-cache
  (reify AnalysisCacheStorage
    (tear-down [_this] nil)
    (caches-output-dir [_this] nil)
    (caches-dir [_this] nil)
    (set-up [_this] nil)))

(defmacro with-file-cache
  [analysis-cache-storage enabled? tag & body]
  `(file-cache/with-cache (when ~enabled?
                            (caches-dir ~analysis-cache-storage))
     (when ~enabled?
       (caches-output-dir ~analysis-cache-storage))
     ~tag
     ;; The body is wrapped in a thunk so file-cache decides when to run it.
     (fn [] ~@body)))
