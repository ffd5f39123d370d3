;; Lead times in minutes, from an issue's move into work-in-progress to its last commit. An issue
;; without a transition time has no lead time; one whose commits all precede the transition gets
;; the project's cost value for invalid issues.
(ns evolutionary-metrics.analysis.cost-options.by-lead-times
  (:require [clj-time.core :as tc]
            [evolutionary-metrics.trends.dates :as dates]))

(defn- minutes-between [from to]
  (if (tc/before? from to) (tc/in-minutes (tc/interval from to)) 0))

(defn- commit-time [{:keys [basic-date-time date]}]
  (dates/date-time-string->date (or basic-date-time date)))

(defn issues->lead-time
  [transition-times {:keys [cost-value-in-hours-for-invalid-issue]} commits]
  (let [started (into {} transition-times)]
    (for [[issue cs] (group-by :ticket-id (remove #(empty? (:ticket-id %)) commits))
          :let [times (sort (map commit-time cs))
                first-c (first times)
                last-c (last times)
                start (some-> (get started issue) dates/date-time-string->date)
                lead (when start (minutes-between start last-c))]]
      {:issue issue
       :lead-time (if (= 0 lead) (* 60 cost-value-in-hours-for-invalid-issue) lead)
       :first-commit-date (dates/date-time->string first-c)
       :last-commit-date (dates/date-time->string last-c)
       :cycle-time-by-entities (for [[entity ecs] (group-by :entity cs)]
                                 {:entity-name entity
                                  :author (:author (last (sort-by commit-time ecs)))
                                  :cycle-time (minutes-between (or start first-c) (last (sort (map commit-time ecs))))
                                  :loc-added (reduce + (map #(Long/parseLong (str (or (:loc-added %) 0))) ecs))})})))

(defn valid-lead-time? [{:keys [lead-time]}]
  (number? lead-time))
