;; Turns parsed commit records, which repeat once per changed entity, into lookups and counts,
;; deduplicating by revision or collecting into sets before counting.
(ns ixravan.dev-ops.details.commit-lookups
  (:require [evolutionary-metrics.mining.file-patterns :as file-patterns]
            [evolutionary-metrics.trends.dates :as dates]
            [medley.core :as medley]))

(defn- same-repo-as? [repo-root-name {:keys [entity] :as _commit}]
  ;; A commit belongs to the repo when the first path segment of its entity equals the repo root
  ;; name.
  (= repo-root-name (file-patterns/first-segment entity)))

(defn ->lookupable-commits-by-hash
  "Creates a map from commit hash -> full parsed commit info for all commits done to any entity within the
   repo-root-name."
  [repo-root-name cs]
  (->> cs
       (filter (partial same-repo-as? repo-root-name))
       ;; Only the first record per revision is kept.
       (medley/distinct-by :rev)
       (map #(dissoc % :entity))
       (map (fn [{:keys [basic-date-time rev] :as c}]
              [rev (assoc c :basic-date-time (dates/date-time-string->date basic-date-time))]))
       (into {})))

(defn ->nbr-of-commits-by-ticket-id [commits]
  (->> commits
       (medley/distinct-by :rev)
       ;; Commits without a ticket id are counted under nil.
       (group-by :ticket-id)
       (into {})
       (medley/map-vals count)))

(defn commits->ticket-ids [commits]
  (->> commits
       (map :ticket-id)
       ;; Drops both nil and empty-string ticket ids.
       (remove empty?)
       set))

(defn count-authors-in [commits]
  (count (into #{} (map :author) commits)))

(defn count-unique-commits-in [commits]
  (count (into #{} (map :rev) commits)))
