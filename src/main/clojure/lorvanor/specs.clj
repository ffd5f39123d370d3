;; Specs shared by features across the service.
(ns lorvanor.specs
  (:require [clojure.spec.alpha :as s]))

;; A clojure.java.jdbc db-spec, such as the map db/persistent-connection returns.
(s/def ::db-spec map?)
