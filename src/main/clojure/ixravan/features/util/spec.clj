;; Specs shared by the features.
(ns ixravan.features.util.spec
  (:require [clojure.spec.alpha :as s]
            [clojure.string :as string]))

(s/def ::nonempty-string (s/and string? (complement string/blank?)))
