;; Specs for the inputs and the result of building an analysis context.
(ns ixravan.analysis.specs
  (:require [clojure.spec.alpha :as s]))

(s/def ::filename (s/and string? seq))
(s/def ::project map?)
(s/def ::analysis-context-params map?)
(s/def ::analysis-version some?)
(s/def ::time-now some?)
(s/def ::analysis-path ::filename)
(s/def ::analysis-path-fn fn?)
(s/def ::analysis-context (s/keys :req-un [::analysis-path ::analysis-path-fn ::time-now]))
