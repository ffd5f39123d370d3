;; Filesystem helpers for one directory level: listing regular files, sorting them by modification
;; time, counting those modified on a local date, measuring size and deleting recursively. The
;; private `files` applies a regex to the bare file name, and both the matching sort and the date
;; count build on it.
(ns ^{:doc "NOTE: consider using `babashka.fs` when applicable instead of home-made functions. "} lorvanor.util.file
  (:require [babashka.fs :as fs]
            [clojure.java.io :as io])
  (:import (org.apache.commons.io FileUtils)
           (java.util.function BiPredicate)
           (java.nio.file Files Path Paths FileVisitOption)
           (java.nio.file.attribute FileTime)
           (java.time LocalDate ZoneId)
           (java.io File)))

;; `re-matches` must match the whole file name, not a substring; the attributes argument is
;; ignored.
(defn- path-predicate [pattern]
  (reify BiPredicate
    (test [this path o]
      (-> ^Path path
          (.getFileName)
          str
          (#(re-matches pattern %))
          some?))))

(defn ^:private files
  "get a coll of files over dir filetered by filename pattern
  Files are represented as java.nio.file.Path instances"
  [dir pattern]
  (with-open [files (Files/find (Paths/get dir (make-array String 0))
                                1 ;; max-depth = this dir only
                                (path-predicate pattern)
                                (make-array FileVisitOption 0)
                                )]
    ;; realize the results before the stream is closed
    (into [] (filter fs/regular-file? (iterator-seq (.iterator files))))))

(defn delete-directory-recursive
  "Recursively delete a directory."
  [^File file]
  ;; when `file` is a directory, list its entries and call this
  ;; function with each entry. can't `recur` here as it's not a tail
  ;; position, sadly. could cause a stack overflow for many files!
  (when (.isDirectory file)
    (doseq [file-in-dir (.listFiles file)]
      (delete-directory-recursive file-in-dir)))
  ;; Runs after the children are gone because a non-empty directory cannot be deleted; `true` makes
  ;; failure return false instead of throwing.
  (io/delete-file file true))

(defn used-bytes
  [dir]
  (FileUtils/sizeOfDirectory (io/file dir)))

(defn last-modified-date
  "return a java.time.LocalDate"
  [^Path path]
  (.. ^FileTime (fs/last-modified-time path)
      (toInstant)
      ;; The JVM default zone decides the date, so the same file can give different dates on
      ;; differently configured machines.
      (atZone (ZoneId/systemDefault))
      (toLocalDate)))

(defn files-in-dir-oldest-first
  "Returns files in given directory starting from the oldest one.
  Files are represented as java.nio.file.Path instances"
  [dir]
  (->> (fs/list-dir dir)
       (filter fs/regular-file?)
       (sort-by fs/last-modified-time)))

(defn match-files-in-dir-oldest-first
  "Returns match files in given directory starting from the oldest one.
  Files are represented as java.nio.file.Path instances.
  See also `fs/match` - could we use it instead of our custom matching?"
  [dir pattern]
  (sort-by fs/last-modified-time (files dir pattern)))

(defn count-modified-on-date
  "count the number of files from dir matching the pattern with
  last-modification on the given date"
  ([dir pattern date]
   (let [count-fn (fn [counter path]
                    ;; `date` must be a `LocalDate` for this equality to hold.
                    (if (= date (last-modified-date path))
                      (inc counter)
                      counter))]
     (reduce count-fn 0 (files dir pattern))))
  ([dir pattern]
   ;; Today is also taken in the system default zone, matching `last-modified-date`.
   (count-modified-on-date dir pattern (LocalDate/now))))
