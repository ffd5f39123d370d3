;; Stand-in for camel-snake-kebab's camel-snake-kebab.extras (not served by Maven Central or
;; Debian): applies a key conversion to every map key of a nested structure.
(ns camel-snake-kebab.extras
  (:require [clojure.walk :as walk]))

(defn transform-keys
  [f coll]
  (walk/postwalk (fn [x] (if (map-entry? x) [(f (key x)) (val x)] x)) coll))
