;; Recursively renames map keys in nested data to kebab, snake or camel case, keeping each key's
;; type.
(ns lorvanor.views.utils
  (:require [camel-snake-kebab.core :as csk]
            [camel-snake-kebab.extras :as csk-extras]
            [taoensso.tufte :as tufte :refer [defnp]]))

(defn ->kebab
  [coll]
  (csk-extras/transform-keys csk/->kebab-case coll))

(defn ->snake
  [coll]
  (csk-extras/transform-keys csk/->snake_case coll))

;; Unlike the other two, defnp records this conversion's timing when tufte profiling is active.
(defnp ->camel
  [coll]
  (csk-extras/transform-keys csk/->camelCase coll))
