;; Reviews one segment (:app-code or :test-code) of two samples of a file's code properties: each
;; category whose rule holds in either sample gets its penalty points in both and goes through
;; the delta reviewer, which labels the change and describes it.
(ns hotspots-x-ray.recommendations.code-health.scoring
  (:require [hotspots-x-ray.recommendations.code-health.delta-reviewer :as delta-reviewer]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]))

;; Some penalty functions take only the stats, and this wraps them into the same [ths stats] shape
;; that the rules are called with.
(defn- stats-only [penalty-fn] (fn [_ths stats] (penalty-fn stats)))

;; [category rule penalty], both called with the segment's thresholds and properties.
(defn- rules-for [segment]
  [[p/complex-method function-rules/complex-function-exists? function-rules/penalties-for-complex-function]
   [p/large-method function-rules/large-function-exists? function-rules/penalties-for-long-functions]
   [p/brain-method function-rules/brain-method-exists? function-rules/penalties-for-brain-methods]
   [p/complex-conditional function-rules/complex-conditional-exists? function-rules/penalties-for-complex-conditional]
   [p/bumpy-road rules/bumpy-road? bumpy-road/penalties-for]
   [p/deep-nested-complexity rules/nested-logic? rules/nested-logic-penalties-for]
   [p/deep-global-nested-complexity rules/deep-global-nested-logic? (stats-only rules/deep-global-nesteing-penalties-for)]
   [p/overall-code-complexity rules/many-conditionals? rules/many-conditionals-penalties-for]
   [p/global-conditionals rules/many-global-conditionals? (stats-only rules/many-global-conditionals-penalties-for)]
   [p/code-duplication rules/some-code-clones? (stats-only (partial rules/penalties-for-code-clones segment))]
   [p/low-cohesion rules/low-cohesion? (stats-only rules/penalties-for-low-cohesion)]])

;; Gives nil when the sample lacks the segment or the rule does not hold, so nil means the issue is
;; absent from that sample.
(defn- penalty-points [rule penalty ths stats]
  (when (and stats (rule ths stats))
    (penalty ths stats)))

;; The segment key picks the segment's thresholds and the matching properties from both samples,
;; for example :test-code.
(defn review-segment
  [segment ths last-month-properties code-properties]
  ;; ths is rebound to the segment's own thresholds, so the rules and the reviewer never see the
  ;; thresholds of the other segment.
  (let [ths (get ths segment)
        old-code (get last-month-properties segment)
        new-code (get code-properties segment)]
    {:findings (vec (for [[category rule penalty] (rules-for segment)
                          :let [old-pp (penalty-points rule penalty ths old-code)
                                new-pp (penalty-points rule penalty ths new-code)]
                          :when (or old-pp new-pp)]
                      ;; Categories are visited in the order of rules-for, and one holding only in
                      ;; the last month's sample still yields a finding, with new-pp nil. The
                      ;; context carries both penalty point values, which lets the reviewer label
                      ;; the change.
                      (delta-reviewer/review-delta {:ths ths :old-code old-code :new-code new-code
                                                    :old-pp old-pp :new-pp new-pp}
                                                   category)))}))
