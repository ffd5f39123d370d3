;; Early warning definitions shared by every deployment.
(ns ixravan.analysis.analysis-warning-types)

;; A warning-category definition with :prio 3, used when files decline in Code Health.
(def code-health-decline-warning
  {:name "Declining Code Health"
   :prio 3
   :category "warning"
   :explanation "One or more files decline in Code Health. Inspect the changes and act before the problems grow."})

;; The informational counterpart of the decline warning, with :prio 9.
(def code-health-improvement
  {:name "Improved Code Health"
   :prio 9
   :category "info"
   :explanation "One or more files improve in Code Health."})
