;; Caches a computed value in a file named by its tag: read from the input dir when present,
;; otherwise computed, and written to the output dir for the next analysis.
(ns ixravan.cache.file-cache
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [taoensso.nippy :as nippy]))

(defn- file-for [dir tag]
  (io/file dir (str/replace (str/replace (str tag) #"^:" "") "/" "_")))

(defn with-cache [input-cache-dir cache-output-dir tag body-fn]
  (let [in (some-> input-cache-dir (file-for tag))
        v (if (and in (.exists in))
            (nippy/thaw-from-file in)
            (body-fn))]
    (when cache-output-dir
      (let [out (file-for cache-output-dir tag)]
        (io/make-parents out)
        (nippy/freeze-to-file out v)))
    v))
