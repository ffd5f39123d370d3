;; Classifies the change type of a delta finding or change detail as a step backwards or forwards
;; in code health. "unchanged" counts as neither.
(ns ixravan.delta.delta-result)

;; A new issue or a worse existing one.
(defn negative-changes?
  [change-type]
  (contains? #{"introduced" "degraded"} change-type))

;; A removed issue or a better existing one.
(defn positive-changes?
  [change-type]
  (contains? #{"fixed" "improved"} change-type))
