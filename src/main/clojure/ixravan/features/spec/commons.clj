;; Shared clojure.spec definitions for ids, names and refs.
(ns ixravan.features.spec.commons
  (:require [clojure.spec.alpha :as s]))

;; Accepts positive integers without leading zeros, so "0" and "007" fail, though the int 0 still
;; passes.
(def INT_PATTERN #"^[1-9]\d*$")

;; Either a non-empty string holding a positive integer, or a natural integer.
(def int-or-string
  (s/or :as-not-empty-string (s/and string? #(not (empty? %)) #(re-matches INT_PATTERN %))
        :as-int nat-int?))

;; Conformed ids come back tagged, e.g. [:as-int 7] or [:as-not-empty-string "7"].
(s/def ::id int-or-string)
(s/def ::name string?)
(s/def ::ref string?)
