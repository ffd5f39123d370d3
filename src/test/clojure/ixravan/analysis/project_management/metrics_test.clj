;; PM projects are validated for a shared cost unit, then turned into tables. Costs per item come
;; first. Work types are merged across projects in order of first appearance, with each item's
;; flags remapped onto the merged list. Cycle times per item and per file are derived from
;; work-in-progress transitions and commit dates.
(ns ixravan.analysis.project-management.metrics-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.analysis.project-management.metrics :as m]))

(def ^:private projects
  [{:cost-unit "points" :workTypes ["Bug" "Feature"]
    :transitions ["To Do" "In Progress" "Done"] :work-in-progress-transition "In Progress"
    :items [{:id "A-1" :cost 3 :types [1 0] :transitions ["2024-01-01T00:00:00Z" "2024-01-02T00:00:00Z" nil]}
            {:id "A-2" :cost 5 :types [0 1] :transitions ["2024-01-01T00:00:00Z" nil nil]}]}
   {:cost-unit "points" :workTypes ["Feature" "Chore"]
    :transitions ["Open" "Doing"] :work-in-progress-transition "Doing"
    :items [{:id "B-1" :cost 2 :types [1 1] :transitions ["2024-02-01T00:00:00Z" "2024-02-03T00:00:00Z"]}]}])

(deftest pm-projects-become-cost-work-type-and-cycle-time-tables
  (let [ps (m/fail-when-incompatible-pm-sources {} projects)]
    ;; Costs come out in project order, then item order.
    (is (= [["A-1" 3] ["A-2" 5] ["B-1" 2]] (m/cost-by-identifiable-item ps)))
    ;; "Feature" appears once in the merged list. B-1's flags [1 1] over Feature and Chore become
    ;; [0 1 1].
    (is (= {:supported-types ["Bug" "Feature" "Chore"]
            :items-with-types [["A-1" 1 0 0] ["A-2" 0 1 0] ["B-1" 0 1 1]]}
           (m/type-of-work-by-identifiable-item ps)))
    (let [{:keys [items invalid-items cycle-time-by-entity]}
          (m/cycle-times-by-identifiable-item
           (m/transition-time-by-item ps)
           [{:ticket-id "A-1" :entity "a.clj" :author "ann" :date "2024-01-02T10:00:00Z" :loc-added "5"}
            {:ticket-id "A-1" :entity "b.clj" :author "bo" :date "2024-01-02T12:00:00Z"}
            {:ticket-id "A-2" :entity "a.clj" :author "ann" :date "2024-01-03T00:00:00Z"}]
           {:pm-data-remove-outliers false})]
      ;; A-1 went into progress at 00:00 on Jan 2 and its last commit was at 12:00, so its cycle
      ;; time is 720 minutes.
      (is (= [["A-1" 720]] (map (fn [[id v]] [id (:cycle-time v)]) items)))
      ;; A-2 never reached "In Progress", so its commit cannot be timed.
      (is (= ["A-2"] (map :issue invalid-items)))
      ;; a.clj was committed at 10:00, 600 minutes in. The string "5" is read as 5, and a missing
      ;; loc-added counts as 0.
      (is (= {"a.clj" [{:author "ann" :cycle-time 600 :loc-added 5}]
              "b.clj" [{:author "bo" :cycle-time 720 :loc-added 0}]}
             cycle-time-by-entity)))))

(deftest mixed-or-missing-cost-units-are-rejected
  ;; Mixed cost units are rejected, and so is a project with no cost unit at all.
  (is (thrown-with-msg? Exception #"same cost unit"
                        (m/fail-when-incompatible-pm-sources {} [{:cost-unit "points"} {:cost-unit "loc"}])))
  (is (thrown-with-msg? Exception #"Incorrect PM project configuration"
                        (m/fail-when-incompatible-pm-sources {} [{:id "no-unit"}]))))
