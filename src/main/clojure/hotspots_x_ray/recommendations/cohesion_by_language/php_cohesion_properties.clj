;; Checks whether a PHP function body mentions a field, either by its bare name or as a $this->
;; property, and returns the regex match, or nil if neither matches.
(ns hotspots-x-ray.recommendations.cohesion-by-language.php-cohesion-properties
  (:require [clojure.string :as str]))

(defn php-reference-to?
  [field {:keys [body]}]
  (let [field-pattern (re-pattern (str "(^|[^\\w]|return)"field"[^\\w]"))
        field-match (re-find field-pattern body)]
    (if (some? field-match)
      field-match
      ; No direct match: look for the field as a property accessed through $this->
      (let [name-part (str/replace field #"^[\\$&]+" "")
            this-pattern (re-pattern (str "(^|[^\\w]|return)" "\\$this->" name-part"[^\\w]"))]
        (re-find this-pattern body)))))
