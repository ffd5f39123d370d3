;; Stand-in for clj-commons' clj-commons.digest (not served by Maven Central or Debian): hands on to
;; Debian's clj-digest, the same library under its older namespace `digest`.
(ns clj-commons.digest
  (:require [digest]))

(def sha-1 digest/sha-1)
