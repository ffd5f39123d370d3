;; Stand-in for flatland/useful's flatland.useful.map (Clojars only, not Maven Central or Debian):
;; map-keys renames the keys of a map, handing the work to clojure.core/update-keys.
(ns flatland.useful.map)

(defn map-keys
  "The map m with f applied to each key; nil for nil."
  [m f]
  (when m
    (update-keys m f)))
