;; Stand-in for babashka.fs (not served by Maven Central or Debian): the file-system calls used
;; here, on java.nio.file.
(ns babashka.fs
  (:require [clojure.java.io :as io])
  (:import (java.nio.file Files LinkOption Path)))

(defn- ->path
  ^Path [f]
  (if (instance? Path f) f (.toPath (io/file (str f)))))

(defn regular-file? [f] (Files/isRegularFile (->path f) (make-array LinkOption 0)))

(defn last-modified-time [f] (Files/getLastModifiedTime (->path f) (make-array LinkOption 0)))

(defn list-dir [dir] (with-open [entries (Files/list (->path dir))] (vec (iterator-seq (.iterator entries)))))

(defn delete-tree
  [dir]
  (when (Files/exists (->path dir) (make-array LinkOption 0))
    (doseq [f (reverse (file-seq (io/file (str dir))))]
      (io/delete-file f))))
