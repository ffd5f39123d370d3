;; Checks that a resolved path stays under a known parent, returning it unchanged or logging and
;; throwing an IOException.
(ns ixravan.validations.files-inside-repos
  (:require [taoensso.timbre :as log])
  (:import [java.io IOException]
           [java.nio.file Paths]))

(defn child-path?
  [^String resolved-path ^String known-parent]
  ;; Normalizing first collapses ".." segments, and Path.startsWith compares whole name elements,
  ;; so "/a/bc" is not counted as under "/a/b".
  (.startsWith (.normalize (Paths/get resolved-path (make-array String 0)))
               known-parent))

(defn throw-on-non-child-path
  "A security and sanity check: if I want a subpath to
  something under a known parent, I don't want to
  accept stuff like ../../etc/passwd."
  [known-parent resolved-path]
  (if (child-path? resolved-path known-parent)
    resolved-path
    (do (log/error "Security violation: the resolved path "
                   resolved-path
                   " is not a child to the parent "
                   known-parent)
        ;; The thrown message stays generic, and only the log names both paths.
        (throw (IOException. "Path not found")))))
