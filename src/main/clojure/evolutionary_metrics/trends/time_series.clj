;; Turns dated samples into gap-free weekly or monthly time series by adding padding entries. Each
;; public pad function first makes sure the series reaches the bucket dates of the given start and
;; end, then fills every gap between neighbouring entries. A config map carries the caller's
;; padding-fn, a bucket-date function, and a distance measure with its matching period converter.
;; The padding-fn gets a date and builds the entry placed there.
(ns evolutionary-metrics.trends.time-series
  (:require [clj-time.core :as tc]
            [evolutionary-metrics.app.periodical-trends :as periodical]
            [evolutionary-metrics.trends.dates :as dates]))

(defn start-and-end-in
  [commits]
  ;; An empty commit list gives nil for both dates.
  (let [sorted-dates (sort (map :date commits))]
    {:time-span-start-date (first sorted-dates)
     :time-span-end-date (last sorted-dates)}))

(defn date->weekly-date
  [date]
  (periodical/sunday-in-the-week-of
   (dates/string->date date)))

(defn- date->monthly-date
  [date]
  (periodical/first-in-month-of
   (dates/string->date date)))

(defn- with-guaranteed-start
  [{:keys [padding-fn
           adjusted-date-fn]}
   time-span-start-date
   ds]
  ;; The span bound is turned into a bucket date, while the first entry's :date is already a
  ;; date-time. An empty ds has no actual date and is returned unchanged.
  (let [adjusted (adjusted-date-fn time-span-start-date)
        actual (:date (first ds))]
    (if (and actual
             (tc/before? adjusted actual))
      (cons (padding-fn adjusted) ds)
      ds)))

(defn- with-guaranteed-end
  [{:keys [padding-fn
           adjusted-date-fn]}
   time-span-end-date
   ds]
  (let [adjusted (adjusted-date-fn time-span-end-date)
        actual (:date (last ds))]
    (if (and actual
             (tc/after? adjusted actual))
      ;; Turned into a vector so conj appends at the end rather than the front.
      (conj (vec ds) (padding-fn adjusted))
      ds)))

(defn- expand-time-series-to-ensure-date-range
  [time-series-config time-span-start-date time-span-end-date ds]
  ;; The start goes in before the end, so on a one-entry ds both pads are added around the same
  ;; entry.
  (with-guaranteed-end
    time-series-config
    time-span-end-date
    (with-guaranteed-start
      time-series-config
      time-span-start-date
      ds)))

(defn expand-weekly-time-series-to-ensure-date-range
  [padding-fn time-span-start-date time-span-end-date ds]
  (let [weekly-config {:padding-fn padding-fn
                       :adjusted-date-fn date->weekly-date}]
    (expand-time-series-to-ensure-date-range
     weekly-config
     time-span-start-date
     time-span-end-date
     ds)))

(defn- make-n-empty-slots
  [{:keys [padding-fn
           distance-converter-fn]
    :as _time-series-config}
   starting-date
   n-time-slots]
  ;; range starts at 1, so a gap of n periods yields n-1 pads. For example, entries three weeks
  ;; apart get pads at +1 and +2 weeks.
  (map
   #(padding-fn
     (tc/plus starting-date
              (distance-converter-fn %)))
   (range 1 n-time-slots)))

(defn- pad-dateset-for-missing-sample-dates
  [{:keys [distance-fn]
    :as time-series-config}
   ds]
  (:acc
   (reduce
    (fn [{:keys [last-slot acc]} this-slot]
      ;; Duplicate dates give a distance of 0, so no pads are added and both entries are kept.
      (if last-slot
        (let [periods-between (distance-fn
                               (tc/interval last-slot (:date this-slot)))]
          {:acc (conj
                 (into acc
                       (make-n-empty-slots
                        time-series-config
                        last-slot
                        periods-between))
                 this-slot)
           :last-slot (:date this-slot)})
        {:acc [this-slot]
         :last-slot (:date this-slot)}))
    {:acc []}
    ;; Sorting by date keeps every interval non-negative.
    (sort-by
     :date
     ds))))

(defn pad-weekly-dataset-with-entries-for-missing-weeks
  "We might lack commits for specific weeks. This biases the graphs as it
   looks like a continuous flow of development activity.
   This function solves that problem by padding the data set with the
   missing weeks."
  [padding-fn ds]
  (let [weekly-config {:padding-fn padding-fn
                       :distance-fn tc/in-weeks
                       :distance-converter-fn tc/weeks}]
    (pad-dateset-for-missing-sample-dates
     weekly-config
     ds)))

(defn pad-weekly-time-series-to-ensure-date-range
  [padding-fn time-span-start-date time-span-end-date ds]
  (pad-weekly-dataset-with-entries-for-missing-weeks
   padding-fn
   ;; The edges are added first so the gap fill below also covers the stretch between them and the
   ;; real data.
   (expand-weekly-time-series-to-ensure-date-range
    padding-fn
    time-span-start-date
    time-span-end-date
    ds)))

(defn pad-monthly-time-series-to-ensure-date-range
  [padding-fn time-span-start-date time-span-end-date ds]
  (let [monthly-config {:padding-fn padding-fn
                        :distance-fn tc/in-months
                        :distance-converter-fn tc/months
                        :adjusted-date-fn date->monthly-date}]
    (pad-dateset-for-missing-sample-dates
     monthly-config
     (expand-time-series-to-ensure-date-range
      monthly-config
      time-span-start-date
      time-span-end-date
      ds))))
