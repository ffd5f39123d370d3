;; Clojure specs for presentation values: counts, percentages and code-health scores may be
;; numbers, numeric strings or the "-" placeholder, and a spec checks SVG content held as a string.
(ns ixravan.presentation.specs
  (:require [clojure.spec.alpha :as s]
            [clojure.string :as string]))

(s/def ::numeric-string
  (s/and string? (partial re-matches #"^\d+$")))

(s/def ::integer-percentage
  (s/int-in 0 101))

(s/def ::numeric-string-percentage
  ;; Upper bound is exclusive, so "100" passes and "101" fails.
  (s/and ::numeric-string #(< -1 (Integer/parseInt %) 101)))

(s/def ::placeholder #{"-"})

(s/def ::goal-count (s/or :int integer?
                             :placeholder #{"-"}))

(s/def ::total-goals ::goal-count)

(s/def ::missed-goals ::goal-count)

;; Only reports whether parsing succeeded; the parsed value is thrown away.
(defn- string->double?
  [s]
  (try
    (Double/parseDouble s)
    true
    (catch Exception _e
      false)))

(s/def ::code-health
  (s/or :integer (s/int-in 0 11)
          :double (s/double-in :min 0.0 :max 10.0)
          :string (s/and string->double? #(<= 0 (Double/parseDouble %) 10))
          :placeholder ::placeholder))

(s/def ::biomarkercurrent ::code-health)

(s/def ::knowledgelosspercentage
  (s/or :integer ::integer-percentage
          :string-int ::numeric-string-percentage
          :placeholder ::placeholder))

;; Needs more than 1000 characters plus an XML declaration.
(s/def ::pseudo-svg-content (s/and string?
                                   #(> (count %) 1000)
                                   #(string/includes? % "<?xml version=")))
