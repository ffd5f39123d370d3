;; Builds a month-by-month trend of author experience from commit records. Commits are deduplicated
;; by :rev, a final month that may be incomplete is trimmed, and the rest are grouped into one set
;; of distinct authors per date. rolling-experience folds those months in date order, carrying a
;; map from author to months active, and emits one row per month with totals, mean, level
;; percentages and a weighted score. accumulated-monthly-experience flattens the rows into a header
;; plus value vectors, and gives no values unless :complete-history-for-social is set.
(ns evolutionary-metrics.analysis.author-experience-trend
  (:require [evolutionary-metrics.app.periodical-trends :as periodical-trends]
            [evolutionary-metrics.analysis.math :as m]
            [medley.core :as medley]
            [clojure.math.numeric-tower :as math]
            [evolutionary-metrics.trends.dates :as dates]
            [clj-time.core :as tc]))

;; Outgoing logic

(defn- increase-experience-of [experience-by-author this-months-authors]
 ;; Each author in this month's set gains one month; an author not yet in the map starts from 0, so
 ;; their first month gives 1.
 (reduce (fn [acc author]
          (let [months-active (get acc author 0)]
           (assoc acc author (inc months-active))))
   experience-by-author this-months-authors))

;; Thresholds in months: up to 3 is on-boarded, 4 to 12 is experienced, and above 12 is veteran.
(def level-on-boarded 3)
(def level-veteran 12)

(defn- on-boarded [exp]
 (<= exp level-on-boarded))

(defn- experienced [exp]
 (and
  (not (on-boarded exp))
  (<= exp level-veteran)))

(defn- veteran [exp]
 (> exp level-veteran))

(defn- percentage-of [total vs]
 ;; The max 1 avoids dividing by zero when there are no authors; for example, 2 of 8 authors gives
 ;; 25.
 (math/round (m/as-percentage (/ (count vs) (max 1 total)))))

;; Experience in months, weighted by level; a first month counts negatively
(defn- weighted-experience-for [exp-in-months]
 (cond
  ;; Worked values: authors at months 1, 3, 6 and 15 contribute -0.25, 1.5, 4.8 and 15.
  (= 1 exp-in-months) -0.25
  (on-boarded exp-in-months) (* 0.5 exp-in-months)
  (experienced exp-in-months) (* 0.80 exp-in-months)
  :else exp-in-months)) ;; veteran

(defn- weight-with-onboarding-costs [exps]
 ;; The clamp stops a month made up mostly of newcomers from giving a negative weighted experience.
 (max 0.0
  (reduce + (map weighted-experience-for exps))))

(defn- experience-levels-in [authors-experience]
 (let [total (count authors-experience)
       experiences (vals authors-experience)
       on-boarded (filter on-boarded experiences)
       experienced (filter experienced experiences)
       vets (filter veteran experiences)
       percentage (partial percentage-of total)]
  {:weighted-experience (weight-with-onboarding-costs experiences)
   :onboarded (percentage on-boarded)
   :experienced (percentage experienced)
   :veterans (percentage vets)}))

;; Total and mean count every author seen so far, but the level percentages and weighted score
;; cover only this month's contributors; for example, authors at 3 and 1 months give a total of 4
;; and a mean of 2.
(defn- accumulate-experience [{:keys [experience-by-author result]} {:keys [date authors]}]
 (let [new-experience (increase-experience-of experience-by-author authors)
       total-experience (reduce + (vals new-experience))
       mean-experience (/ total-experience (max 1 (count new-experience)))
       experience-of-this-months-contributors (select-keys new-experience authors)
       experience-levels (experience-levels-in experience-of-this-months-contributors)
       new-result (conj result
                   (merge
                    {:date date
                     :nauthors (count authors)
                     :total-experience total-experience
                     :mean-experience (m/ratio->centi-float-precision mean-experience)}
                    experience-levels))]
  {:experience-by-author new-experience
   :result new-result}))

(defn- rolling-experience [dates-with-authors]
 (:result
  (reduce accumulate-experience
   {:experience-by-author {}
    :result []}
   ;; The sort is required because experience builds up in fold order, so out-of-order months would
   ;; count wrongly.
   (sort-by :date dates-with-authors))))

;; Incoming logic

(defn- authors-per-month [[date cs]]
 {:date date
  :authors (into #{} (map :author cs))})

(defn- distinct-commits [commits]
 (medley/distinct-by :rev commits))

(defn- last-date-in [commits]
 (->>
  commits
  (map :date)
  sort
  reverse
  first))

(defn- trim-potentially-incomplete-final-month
 "At the beginning of the last month, all authors might not have had the
   time to commit yet, so the trend might look worse (e.g. loosing authors).
   To avoid such bias, we trim out the final month if we are in the first half of it."
 [commits]
 (if-let [last-commit-date (last-date-in commits)]
  (let [last-date (dates/string->date last-commit-date)
        day-in-last-month (tc/day last-date)
        cut-off-date (periodical-trends/first-in-month-of last-date)]
   ;; If the last commit falls on the 15th, every commit from that month is dropped; from the 21st
   ;; onward, the commits are kept.
   (if (>= day-in-last-month 21) ;; Towards end of month, keep the final month
    commits
    (filter (fn [{ts :date}]
             (tc/before? (dates/string->date ts) cut-off-date)) commits)))
  commits))

(defn monthly-accumulated
 [commits {:keys [complete-history-for-social] :as _options}]
 (if complete-history-for-social
  (sort-by :date
   (rolling-experience
    (->> commits
         distinct-commits
         trim-potentially-incomplete-final-month
         periodical-trends/by-monthly-commits
         ;; Grouping gives one entry per distinct :date, which authors-per-month turns into a set,
         ;; so an author counts once per entry.
         (group-by :date)
         (mapv authors-per-month))))
  []))

(defn accumulated-monthly-experience [commits options]
 (let [experience (monthly-accumulated commits options)
       header [:date :nauthors
               :totalexperience :meanexperience
               :onboarded :experienced :veterans
               :weightedexperience]]
  {:analysis-result-header header
   :analysis-result-values
   (reduce (fn [acc {:keys [date nauthors
                            total-experience
                            mean-experience
                            onboarded
                            experienced
                            veterans
                            weighted-experience]}]
            ;; Values follow the header order, though the header spells the keys
            ;; without hyphens.
            (conj acc [date nauthors total-experience mean-experience onboarded experienced veterans weighted-experience]))
    []
    experience)}))
