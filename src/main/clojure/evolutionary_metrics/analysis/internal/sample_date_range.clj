;; Builds lists of sample dates covering about one year before a given moment, for trend series.
;; One shared helper lists every day in a half-open range. Other functions trim that list to weekly
;; points or align its start to a month boundary. Results are returned either as time objects or as
;; formatted strings.
(ns evolutionary-metrics.analysis.internal.sample-date-range
  (:require [evolutionary-metrics.trends.dates :as dates]
            [clj-time.core :as tc]))

(def ^:private ideal-days-in-trend 365)

(defn a-year-ago-monthly-alignment-from
  "We need to align the date with the 1st of the next month due
   to a bug in the visualization lib that we use. This sucks, but
   we lose at maximum 4 weeks of the earliest churn."
  [now]
  ;; For example, a moment in mid-March becomes the 1st of April of the previous year. Hours and
  ;; minutes are dropped.
  (let [exact-one-year-ago (tc/minus now (tc/days ideal-days-in-trend))
        a-month-later (tc/plus exact-one-year-ago (tc/months 1))
        aligned-year (tc/year a-month-later)
        aligned-month (tc/month a-month-later)]
    (tc/date-time aligned-year aligned-month 1)))

(defn- dates-from-given-range
  [{:keys [start-date end-date]}]
  ;; The end day is excluded, so a three-day interval gives the start day plus the next two days.
  (let [days-in-trend (tc/in-days (tc/interval start-date end-date))]
    (map #(tc/plus start-date (tc/days %))
         (range days-in-trend))))

(defn- weekly-sample-dates
  [{:keys [start-date end-date]}]
  (->> (dates-from-given-range {:start-date start-date :end-date end-date})
       reverse
       (take-nth 7)
       sort))

(defn internal-kpi-time-series-samples-1-year-back
  "Returns sample dates one year back:
  * daily for the most recent week
  * weekly for the year before that
  * time objects, not suitable for presentation.
  * in chronological order"
  [now]
  (let [one-week-back (tc/minus now (tc/weeks 1))
        one-year-back (tc/minus now (tc/years 1))
        daily-samples (dates-from-given-range {:start-date one-week-back
                                               :end-date (tc/plus now (tc/days 1))})
        two-weeks-back (tc/minus one-week-back (tc/days 6))
        weekly-samples (weekly-sample-dates {:start-date one-year-back
                                             :end-date two-weeks-back})]
    (concat weekly-samples daily-samples)))

(defn sample-dates-for-1-year-from
  [now]
  ;; Aligning from the day after now, rather than from now, can move the month start later when now
  ;; is the last day of a month.
  (let [end-of-range (tc/plus now (tc/days 1))
        start-of-range (a-year-ago-monthly-alignment-from end-of-range)
        dates-in-range (dates-from-given-range {:start-date start-of-range
                                                :end-date end-of-range})]
    (map dates/date->string dates-in-range)))
