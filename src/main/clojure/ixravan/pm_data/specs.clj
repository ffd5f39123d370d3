;; Specs for the data that PM providers hand to an analysis.
(ns ixravan.pm-data.specs
  (:require [clojure.spec.alpha :as s]))

(s/def ::id string?)
(s/def ::issue (s/keys :req-un [::id]))
(s/def ::issues (s/coll-of ::issue))
(s/def ::provider-def map?)
(s/def ::pm-data (s/keys :req-un [::issues] :opt-un [::provider-def]))
(s/def ::pm-data-coll (s/coll-of ::pm-data))
