;; The early warnings an analysis reports. A warning is a map with ::warning-type and the
;; details of its type, all under keys of this namespace.
(ns ixravan.analysis.analysis-warnings
  (:require [clojure.spec.alpha :as s]))

(s/def ::warning-type #{::rising-hotspots ::complexity-increase ::ex-authors ::teamless-authors
                        ::high-risk-commits ::branch-long-ttl ::notes-category-warning
                        ::author-alias-merge-suggestions})
(s/def ::hotspots coll?)
(s/def ::authors coll?)
(s/def ::yellow-markers nat-int?)
(s/def ::red-markers nat-int?)
(s/def ::number-of-risk-commits nat-int?)
(s/def ::red-warnings nat-int?)
(s/def ::yellow-warnings nat-int?)
(s/def ::supervision-warnings nat-int?)
(s/def ::mergeable-aliases nat-int?)
(s/def ::mergeable-authors nat-int?)
