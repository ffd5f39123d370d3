;; Specs of developer data: the alias map (Git name -> resolved name) and developer rows.
(ns lorvanor.features.developer.specs
  (:require [clojure.spec.alpha :as spec]))

(spec/def ::alias-map (spec/map-of string? string?))

(spec/def ::name string?)
(spec/def ::developer (spec/keys :req-un [::name]))
(spec/def ::developers (spec/coll-of ::developer))
