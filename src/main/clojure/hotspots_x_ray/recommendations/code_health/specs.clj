;; Specs for the code-health delta review: the context handed to the delta reviewer and the
;; finding it returns for one category.
(ns hotspots-x-ray.recommendations.code-health.specs
  (:require [clojure.spec.alpha :as s]))

;; The thresholds and the code properties of the old and new version of a file.
(s/def ::ths map?)
(s/def ::old-code map?)
(s/def ::new-code map?)
;; Penalty points of the category in the old and new version; nil when the issue is absent there.
(s/def ::old-pp (s/nilable number?))
(s/def ::new-pp (s/nilable number?))

(s/def ::delta-review-context
  (s/keys :req-un [::ths ::old-code ::new-code]
          :opt-un [::old-pp ::new-pp]))

(s/def ::category string?)
(s/def ::change-type #{"introduced" "fixed" "improved" "degraded" "unchanged"})
(s/def ::description string?)
(s/def ::change-detail (s/keys :req-un [::change-type ::description]))
(s/def ::change-details (s/coll-of ::change-detail))
(s/def ::threshold any?)

(s/def ::review-finding
  (s/keys :req-un [::category ::change-type]
          :opt-un [::old-pp ::new-pp ::change-details ::threshold]))
