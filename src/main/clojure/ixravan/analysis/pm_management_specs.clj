;; Specs for project management projects and the type-of-work table made from them.
(ns ixravan.analysis.pm-management-specs
  (:require [clojure.spec.alpha :as s]))

(s/def ::id some?)
(s/def ::item (s/keys :req-un [::id]))
(s/def ::items (s/coll-of ::item))
(s/def ::workTypes (s/coll-of string?))
(s/def ::pm-project (s/keys :req-un [::items] :opt-un [::workTypes]))
(s/def ::pm-projects (s/coll-of ::pm-project))

(s/def ::supported-types (s/coll-of string?))
(s/def ::items-with-types (s/coll-of (s/cat :id some? :values (s/* number?))))
(s/def ::type-of-work-items (s/keys :req-un [::supported-types ::items-with-types]))
