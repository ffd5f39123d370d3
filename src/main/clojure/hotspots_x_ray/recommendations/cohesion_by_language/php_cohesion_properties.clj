;; Checks whether a PHP function body mentions a field, either by its bare name or as a $this->
;; property, and returns the regex match, or nil if neither matches.
(ns hotspots-x-ray.recommendations.cohesion-by-language.php-cohesion-properties
  (:require [clojure.string :as str]))

(defn php-reference-to?
  [field {:keys [body]}]
  (let [p=(re-pattern (str "(^|[^\\w]|return)"field"[^\\w]"))
        p=field (re-find p= body)]
    (if (some? p=field)
      p=field
      ; No direct match: look for the field as a property accessed through $this->
      (let [name-part (str/replace field #"^[\\$&]+" "")
            p=this (re-pattern (str "(^|[^\\w]|return)" "\\$this->" name-part"[^\\w]"))]
        (re-find p=this body)))))
