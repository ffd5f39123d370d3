;; Reads the CSV output of an analysis, finding files through a caller-supplied analysis-path-fn
;; that turns a relative name into a full path. The two public lookups turn the
;; last-commit-per-file CSV into a map keyed by entity, and their results are memoized per analysis
;; root.
(ns ixravan.queries.analysis-results
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [ixravan.analysis.paths :as paths]
            [ixravan.cache.core :as cache]
            [semantic-csv.core :as sc]))

(defn csv-files-in
  "Returns a seq of all CSV files in the given sub-folder.
   Sub-folders are used for complexity trends, team-specific analyses, etc."
  [analysis-path-fn sub-folder]
  ;; file-seq walks the folder recursively, so CSVs in nested sub-folders are returned too.
  (filter #(str/ends-with? (.getName %) ".csv")
          (file-seq (io/file (analysis-path-fn sub-folder)))))

(defn path-exists? [p]
  (.exists (io/file p)))

(defn- make-file->latest-version*
  [analysis-path-fn xform]
  (let [p (analysis-path-fn paths/last-commit-per-file-csv)]
    ;; A missing CSV gives an empty map rather than an error.
    (if (path-exists? p)
      (into {} xform (sc/slurp-csv (analysis-path-fn paths/last-commit-per-file-csv)))
      {})))

(defn make-file->latest-rev-from
  "Returns a map of file-name -> latest commit hash for the given analysis."
  [analysis-path-fn]
  ;; A row with entity "a.clj" and rev "abc" becomes the entry "a.clj" -> "abc"; if an entity
  ;; repeats, the last row wins.
  (make-file->latest-version* analysis-path-fn (map (juxt :entity :rev))))

(defn make-file->current-version-from
  "Returns a map of file-name -> latest commit hash and current object-id for the given analysis."
  [analysis-path-fn]
  (make-file->latest-version* analysis-path-fn
                              (map (fn [{:keys [entity rev sha]}]
                                     [entity {:latest-commit rev :sha sha}]))))

;; Passing an empty name gives the analysis root path, which serves as the cache key so each
;; analysis keeps its own memoized map.
(defn- analysis-path-fn->key [analysis-path-fn] (analysis-path-fn ""))

(cache/memo-scoped #'make-file->latest-rev-from analysis-path-fn->key)
(cache/memo-scoped #'make-file->current-version-from  analysis-path-fn->key)
