;; Turns a project's sliding-window setting for hotspots into analysis options. Each named window
;; maps to a month count, and the start date is that many months before the context's current time.
;; A nil, unknown, "-" or "full" setting gives an empty option map, so no start-date filter
;; applies.
(ns ixravan.sliding-window.hotspots
  (:require [clj-time.core :as tc]
            [evolutionary-metrics.trends.dates :as dates]))

(def one-month-option "1 month")
(def three-months-option "3 months")
(def six-months-option "6 months")
(def one-year-option "1 year")
(def two-years-option "2 years")

;; "full" and "-" have no entry here, so neither yields a start date.
(def config-name->months
  {one-month-option    1
   three-months-option 3
   six-months-option   6
   one-year-option     12
   two-years-option    24})

(def full-history-option "full")

(def supported-window-lenghts
  [one-month-option three-months-option six-months-option one-year-option two-years-option full-history-option])

(def no-sliding-window "-")

;; Returns the month count rather than a boolean for named windows, true for "-", and nil for
;; anything else, "full" included.
(defn valid-sliding-window-config? [w]
  (or (= no-sliding-window w)
      (get config-name->months w)))

;; For example, "3 months" with a time now in April gives a date in January.
(defn- time-n-months-back-from [age-time-now n-months]
  (tc/minus age-time-now (tc/months n-months)))

(defn specific-window->analysis-start-option
  "Abstracts away the specific type of config option so that we can
   re-use this logic for hotspots, PM data, teams, etc."
  [specific-sliding-window-time age-time-now]
  ; The no-sliding-window option is valid but has no month count, so it yields no start date.
  (if-not (and specific-sliding-window-time
               (valid-sliding-window-config? specific-sliding-window-time)
               (config-name->months specific-sliding-window-time))
    {}
    {:filter-start-date (time-n-months-back-from age-time-now (config-name->months specific-sliding-window-time))}))

;; The current time comes from the context, not the project.
(defn ->analysis-options [{:keys [hotspots-sliding-window-time] :as _project}
                          {:keys [age-time-now] :as _context}]
  (specific-window->analysis-start-option hotspots-sliding-window-time age-time-now))
