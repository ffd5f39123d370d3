;; Stand-in for selmer's selmer.util (not served by Maven Central or Debian): the rendering
;; settings that callers bind; *escape-variables* and *missing-value-formatter* are honoured, the
;; tag and filter delimiters are only bound.
(ns selmer.util)

(defn default-missing-value-formatter [_tag _context] "")

(def ^:dynamic *escape-variables* true)
(def ^:dynamic *filter-missing-values* true)
(def ^:dynamic *missing-value-formatter* default-missing-value-formatter)
(def ^:dynamic *tag-open* \{)
(def ^:dynamic *tag-close* \})
(def ^:dynamic *filter-open* \{)
(def ^:dynamic *filter-close* \})
(def ^:dynamic *tag-second* \%)
(def ^:dynamic *short-comment-second* \#)
(def ^:dynamic *tag-second-pattern* nil)
(def ^:dynamic *filter-open-pattern* nil)
(def ^:dynamic *filter-close-pattern* nil)
(def ^:dynamic *filter-pattern* nil)
(def ^:dynamic *tag-open-pattern* nil)
(def ^:dynamic *tag-close-pattern* nil)
(def ^:dynamic *tag-pattern* nil)
(def ^:dynamic *include-pattern* nil)
(def ^:dynamic *extends-pattern* nil)
(def ^:dynamic *block-pattern* nil)
(def ^:dynamic *block-super-pattern* nil)
(def ^:dynamic *endblock-pattern* nil)
