;; Helpers for reading text files, hashing and encoding arbitrary values, and copying streams.
;; Values that don't already satisfy IByteArray are serialized with nippy fast-freeze before
;; hashing or base64 encoding, so any freezable Clojure data can be digested. Missing or
;; non-regular files yield nil instead of throwing.
(ns ixravan.util.data
  (:require [clojure.java.io :as io]
            [buddy.core.codecs :as codecs]
            [buddy.core.hash :as hash]
            [clojure.string :as str]
            [taoensso.nippy :as nippy])
  (:import (java.io File)
           (org.apache.commons.io.output NullOutputStream)))

(defmacro with-existing-file
  "Works similarly as with-open"
  [[sym f :as binding] & body]
  {:pre [(vector binding)
         (symbol? (first binding))
         (= 2 (count binding))]}
  ;; Tagging the symbol as File lets the .exists and .isFile interop calls resolve without
  ;; reflection.
  (let [sym (vary-meta sym assoc :tag File)]
    `(let [~sym (clojure.java.io/file ~f)]
       ;; The body runs only for an existing regular file, so directories and missing paths make
       ;; the whole form return nil.
       (when (and ~sym (.exists ~sym) (.isFile ~sym))
         ~@body))))

(defn file-lines
  "Returns lines in a file, but it will return nil if file is empty,
  or if file doesn't exist. File parameter is anything that works with io/file.

  If default directory is provided, any relative files will be used with relative to
  that directory instead"
  ([file]
   (file-lines file nil))
  ([file default-dir]
   (let [f (io/file file)
         f (if (or (nil? default-dir) (.isAbsolute f))
             f
             ;; For example, relative "a.txt" with default-dir "/tmp" resolves to /tmp/a.txt, while
             ;; an absolute path ignores default-dir.
             (io/file default-dir f))]
     (with-existing-file [f f]
       (let [content (slurp f)]
         ;; Whitespace-only content counts as empty and returns nil rather than a seq of blank
         ;; lines.
         (when-not (str/blank? content)
           (str/split-lines content)))))))

(defn b64-urlsafe
  "Convert bytes to b64 url safe string"
  [obj]
  (let [obj (if (satisfies? buddy.core.codecs/IByteArray obj)
              obj
              (nippy/fast-freeze obj))]
    ;; The true flag selects the URL-safe base64 alphabet.
    (codecs/bytes->str (codecs/bytes->b64 (codecs/to-bytes obj) true))))

(defn sha256 [obj]
  (let [obj (if (satisfies? buddy.core.codecs/IByteArray obj)
              obj
              (nippy/fast-freeze obj))]
    (buddy.core.hash/sha256 obj)))

(defn sha1 [obj]
  (let [obj (if (satisfies? buddy.core.codecs/IByteArray obj)
              obj
              (nippy/fast-freeze obj))]
    (buddy.core.hash/sha1 obj)))

;; The digest is a byte array, so b64-urlsafe encodes it directly without freezing it again.
(def sha-256-base64 (comp b64-urlsafe sha256))

(def sha1-base64 (comp b64-urlsafe sha1))

(defn safe-copy
  "Same as io/copy, but it will catch exceptions and drain the rest of the input steam before
  rethrowing the exception. This is so that any process feeding the inputstream doesn't stall on error."
  [input output & opts]
  (try (apply io/copy input output opts)
       (catch Throwable e
         ;; The rest of the input is read into a discarding sink before the original error is
         ;; rethrown.
         (io/copy input NullOutputStream/NULL_OUTPUT_STREAM)
         (throw e))))
