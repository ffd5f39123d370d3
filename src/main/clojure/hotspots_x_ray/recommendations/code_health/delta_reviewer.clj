;; Builds a code-health review finding for one category by comparing an old and a new value,
;; `old-pp` and `new-pp`, taken from a delta context. `change-type-from` classifies the change, and
;; `review-delta` combines that label with details and a threshold obtained from the describer
;; `api`. The describer namespaces required without aliases are not referenced in this file;
;; requiring them only ensures they are loaded before `api` is called.
(ns hotspots-x-ray.recommendations.code-health.delta-reviewer
  (:require [clojure.spec.alpha :as s]
            [evolutionary-metrics.analysis.math :as math]
            [evolutionary-metrics.mining.file-patterns :as file-patterns]
            [hotspots-x-ray.recommendations.code-health.code-health-score :as code-health-score]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.brain-method]
            [hotspots-x-ray.recommendations.code-health.delta-describers.bumpy-road]
            [hotspots-x-ray.recommendations.code-health.delta-describers.code-duplication]
            [hotspots-x-ray.recommendations.code-health.delta-describers.complex-method]
            [hotspots-x-ray.recommendations.code-health.delta-describers.complex-conditional]
            [hotspots-x-ray.recommendations.code-health.delta-describers.ctor-over-injection]
            [hotspots-x-ray.recommendations.code-health.delta-describers.declarations-in-single-file]
            [hotspots-x-ray.recommendations.code-health.delta-describers.deep-global-nested-complexity]
            [hotspots-x-ray.recommendations.code-health.delta-describers.deep-nested-complexity]
            [hotspots-x-ray.recommendations.code-health.delta-describers.duplicated-assertion-blocks]
            [hotspots-x-ray.recommendations.code-health.delta-describers.excess-function-arguments]
            [hotspots-x-ray.recommendations.code-health.delta-describers.functions-in-single-module]
            [hotspots-x-ray.recommendations.code-health.delta-describers.global-conditionals]
            [hotspots-x-ray.recommendations.code-health.delta-describers.large-assertion-blocks]
            [hotspots-x-ray.recommendations.code-health.delta-describers.large-method]
            [hotspots-x-ray.recommendations.code-health.delta-describers.loc-in-single-file]
            [hotspots-x-ray.recommendations.code-health.delta-describers.low-cohesion]
            [hotspots-x-ray.recommendations.code-health.delta-describers.missing-arguments-abstractions]
            [hotspots-x-ray.recommendations.code-health.delta-describers.overall-code-complexity]
            [hotspots-x-ray.recommendations.code-health.delta-describers.overall-function-size]
            [hotspots-x-ray.recommendations.code-health.delta-describers.primitive-obsession]
            [hotspots-x-ray.recommendations.code-health.delta-describers.string-heavy-function-arguments]
            [hotspots-x-ray.recommendations.code-health.specs :as specs]
            [medley.core :as m]))

;; Maps the presence and ordering of the two values to a label. A lower value counts as better, so
;; an old value of 5 and a new value of 3 give "improved", while 3 becoming 5 gives "degraded".
(defn- change-type-from
  [{:keys [old-pp new-pp] :as _context}]
  (cond
    ;; A missing old value with a present new one means the issue is new; the reverse case on the
    ;; next line means it disappeared.
    (and (not old-pp) new-pp) "introduced"
    (and old-pp (not new-pp)) "fixed"
    (> old-pp new-pp) "improved"
    (< old-pp new-pp) "degraded"
    :else "unchanged"))

;; Instrumented calls check the argument against the delta review context spec and the returned map
;; against the finding spec.
(s/fdef review-delta
  :args (s/cat :context ::specs/delta-review-context
               ::category string?)
  :ret ::specs/review-finding)

(defn review-delta
  [{:keys [old-pp new-pp] :as context} category]
  (let [change-type (change-type-from context)]
    ;; `assoc-some` skips nil values, so absent values, an empty details result (turned into nil by
    ;; `not-empty`) and a nil threshold are left out of the finding instead of being stored as nil.
    (m/assoc-some {:category category,
                   :change-type change-type}
                  :old-pp old-pp
                  :new-pp new-pp
                  :change-details (not-empty (api/change-details context category change-type))
                  :threshold (api/threshold context category))))
