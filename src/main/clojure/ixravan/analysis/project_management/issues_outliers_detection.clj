;; When the project's pm-data-remove-outliers flag is set, lead times above a statistical upper
;; cutoff are blanked and those issues are returned separately, so long-stalled tickets don't skew
;; cost trends. The cutoff comes from all nonzero lead times with an outlier multiple of 2.0, and a
;; warning is logged. Without the flag, the issues pass through unchanged.
(ns ^{:doc "Tasks can be left abandoned in 'In progress' for months. Then suddenly, someone decides to move ahead
   and complete them. This leads to overly long cycle times that biases our trends; nothing is visible
   except for the outliers.

   Future: we should consider to make this a UI option in the future when working on CS 5.x. For now, let's make it
   optionable (for the analysis) whether to filter outliers or not."}
  ixravan.analysis.project-management.issues-outliers-detection
  (:require [ixravan.stats.math :as stats]
            [taoensso.timbre :as log]))

(defn- remove-outliers?
  [{:keys [pm-data-remove-outliers] :as _project}]
  pm-data-remove-outliers)

(defn- warn-about
  [outliers upper-outlier]
  (log/warn "Cost trends: we detected " (count outliers) " outliers that have been removed from the trends. "
            "The cutoff value for outliers is " (/ upper-outlier 60) " hours.")
  outliers)

(defn outlier-aware-cycle-times
  "Separate all tickets into two seqs:

   - sanitized: contains all tickets but with cycle-times removed from outliers .
   - outliers: issues that will be reported and excluded from the analyses (cost views, trends, etc.)"
  [project valid-issues]
  (if (remove-outliers? project)
    ;; Zero lead times are left out so they cannot pull the cutoff down, but they still appear in
    ;; sanitized.
    (let [all-costs (remove zero? (map :lead-time valid-issues))
          {:keys [upper-outlier]} (stats/outlier-cutoff-values {:outlier-multiple 2.0} all-costs)
          with-outlier-times-removed (map (fn [m]
                                            ;; The issue is kept with a nil lead-time rather than
                                            ;; dropped, and a value equal to the cutoff survives.
                                            (update m :lead-time #(when (<= % upper-outlier)
                                                                    %)))
                                          valid-issues)
          outliers (filter (fn [{:keys [lead-time]}]
                             ;; The strict > mirrors the <= above, so an issue is in outliers
                             ;; exactly when its lead-time was nilled.
                             (> lead-time upper-outlier))
                           valid-issues)]

      (warn-about outliers upper-outlier)

      {:sanitized with-outlier-times-removed
       :outliers outliers})
    {:sanitized valid-issues
     :outliers []}))
