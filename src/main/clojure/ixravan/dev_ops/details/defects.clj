;; Turns mined defect data into per-release defect metrics. The defects CSV is read into a map from
;; defect id to creation time, or an empty map when the file is absent. `defect-ratio` and
;; `time-to-recover` take that map and a sequence of release maps. They match the ticket ids that
;; each release's `:commits` reference against the defect ids, and add the matching fields to each
;; release.
(ns ixravan.dev-ops.details.defects
  (:require [ixravan.dev-ops.details.commit-lookups :as commit-lookups]
            [evolutionary-metrics.analysis.math :as rounder]
            [ixravan.dev-ops.details.release-duration :as durations]
            [clojure.contrib.humanize :as humanize]
            [ixravan.stats.math :as stats]
            [evolutionary-metrics.trends.dates :as dates]
            [semantic-csv.core :as sc]
            [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]))

(defn fetch-defect-creation-times
  "Reads the mined analysis data for defects and returns them
   as a map from defect id -> creation time"
  [{:keys [analysis-path-fn]
    :as _context}]
  (let [f (analysis-path-fn paths/pm-defects-csv)]
    (if (.exists (io/as-file f))
      ;; `juxt` builds an [id created] pair per row. If ids repeat, the last row's creation time
      ;; wins.
      (into {} (map (juxt :id :created)
                    (sc/cast-with {:created dates/date-time-string->date}
                                  (sc/slurp-csv f))))
      {})))

(defn fetch-issue->defect-predicate
  "Reads the mined analysis data for defects and returns a
   function that accepts an issue as input and returns true if
   that issue is marked as a defect."
  [{:keys [analysis-path-fn]
    :as _context}]
  (let [f (analysis-path-fn paths/pm-defects-csv)]
    (if (.exists (io/as-file f))
      ;; The set works as the promised predicate, because calling a set returns the member or nil.
      ;; A missing file gives an empty set, so nothing counts as a defect.
      (set (mapv :id (sc/slurp-csv f)))
      #{})))

(defn defects->ticket-ids
  [creation-times-by-defect-id]
  ;; Keys of the creation-time map, used as the defect-id lookup in `defect-ratio`.
  (set (map first creation-times-by-defect-id)))

(defn defect-ratio [creation-times-by-defect-id released]
  (let [defect-ids (defects->ticket-ids creation-times-by-defect-id)]
    (map (fn [{:keys [commits] :as r}]
           (let [ticket-ids (commit-lookups/commits->ticket-ids commits)
                 defects (filter defect-ids ticket-ids)
                 n-issues (count ticket-ids)
                 n-defects (count defects)
                 defect-ratio (if (> n-issues 0)
                                (/ n-defects  n-issues)
                                0)]
             (assoc r :defect-ratio (rounder/floor-with-precision 2 defect-ratio)
                    :n-defects n-defects
                    :n-issues n-issues)))
         released)))

(defn- time-since-created-until-known-date
  [known-date commits defect-creation-dates]
  (->> commits
       (commit-lookups/commits->ticket-ids)
       ;; Tickets without a creation time, meaning non-defects, map to nil and are dropped by the
       ;; next step.
       (map #(defect-creation-dates %))
       (filter some?)
       ;; Each duration runs from defect creation up to the release date.
       (map #(durations/ms-duration-between "Time for bug fixes" % known-date))))

(defn- time-to-recover-for-commits
  [known-date commits defect-creation-dates]
  (let [time-since-created (time-since-created-until-known-date known-date
                                                                commits
                                                                defect-creation-dates)]
    ;; Returns nil when no commit references a defect, so every destructured statistic in
    ;; `time-to-recover` becomes nil.
    (when (seq time-since-created)
      (stats/stats-with-quantiles-for time-since-created))))

(defn time-to-recover
  [defect-creation-dates released]
  (map (fn [{:keys [commits date] :as r}]
         (let [{:keys [median mean
                       lower-quantile
                       lower-center-quantile
                       upper-center-quantile
                       upper-quantile]} (time-to-recover-for-commits date commits defect-creation-dates)]
           (-> r
               (assoc :median-time-to-recover-minutes
                      ;; With no defects, median and mean stay nil.
                      (when median (durations/->minutes median)))
               (assoc :mean-time-to-recover-minutes
                      (if mean (durations/->minutes mean) nil))
               (assoc :mean-time-to-recover-readable
                      (when mean (humanize/duration mean)))

               ;; Quantiles default to 0 minutes when there are no defects.
               (assoc :time-to-recover-upper-quantile
                      (durations/->minutes (or upper-quantile 0)))
               (assoc :time-to-recover-lower-quantile
                      (durations/->minutes (or lower-quantile 0)))
               (assoc :time-to-recover-upper-center-quantile
                      (durations/->minutes (or upper-center-quantile 0)))
               (assoc :time-to-recover-lower-center-quantile
                      (durations/->minutes (or lower-center-quantile 0))))))
       released))
