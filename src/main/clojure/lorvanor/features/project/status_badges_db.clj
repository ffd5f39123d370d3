;; Records which status badges each project has authorized, using SQL functions that yesql
;; generates from a .sql file. Reads turn stored identifier strings into keywords, and writes turn
;; keywords back into strings with name, so callers deal only in keywords. all-status-badges marks
;; each entry of the fixed badge catalogue with whether the project has it stored.
;; synchronize-status-badge-authorizations makes the stored set equal a requested set.
(ns lorvanor.features.project.status-badges-db
  (:require [yesql.core :refer [defqueries]]
            [clojure.set :as set]
            [ixravan.presentation.status-badges :as status-badges]))

;; Defines the query functions used below in this namespace; each takes a parameter map and then an
;; options map holding the connection.
(defqueries "lorvanor/features/project/status_badges.sql")

(def ^{:doc "To add a new badge type, all you need to do is add an entry to this list."}
  available-badges [{:display "Average Code Health"
                     :identifier :average-code-health
                     :component-badge-url-suffix "architecture/biomarkers"
                     :description "The overall project code health."}
                    {:display "Hotspot Code Health"
                     :identifier :hotspot-code-health
                     :description "Code health of the most active files in a project."}
                    {:display "Missed Goals"
                     :identifier :missed-goals}
                    {:display "System Mastery"
                     :identifier :system-mastery}])

(defn- status-badge->readable
  [badge]
  ;; Stored identifiers are strings, and keywords are needed to match the catalogue, for example
  ;; "missed-goals" becomes :missed-goals.
  (update badge :identifier keyword))

(defn get-status-badges-by-project-id
  [db-spec project-id]
  (->> (status-badges-by-project-id {:project_id project-id} {:connection db-spec})
       (map status-badge->readable)))

(defn all-status-badges
  [db-spec project-id]
  (let [active-badge-identifiers (->> (get-status-badges-by-project-id db-spec project-id)
                                      (map :identifier)
                                      set)]
    (map (fn [{:keys [identifier] :as badge}]
           ;; The set lookup gives the matching keyword when stored and nil otherwise, so
           ;; :authorized is truthy rather than a boolean.
           (-> (assoc badge :authorized (active-badge-identifiers identifier))
               (assoc :non-architectural-message (status-badges/non-architectural-badge-message-for identifier))))
         available-badges)))

(defn insert-status-badge
  [db-spec project-id identifier]
  ;; Every authorization is written with visibility "public".
  (let [visibility "public"]
    (insert-status-badge-authorization! {:project_id project-id
                                         :identifier (name identifier)
                                         :visibility visibility}
                                        {:connection db-spec})))

(defn deauthorize-status-badge
  [db-spec project-id identifier]
  (delete-badge-from-project! {:project_id project-id :identifier (name identifier)}
                              {:connection db-spec}))

;; Inserts the badges missing from the database and removes those no longer requested.
(defn synchronize-status-badge-authorizations
  [db-spec project-id badge-identifiers]
  (let [existing-identifiers  (->> (get-status-badges-by-project-id db-spec project-id) (map :identifier))
        incoming-set (set badge-identifiers)
        existing-set (set existing-identifiers)
        not-in-db (set/difference incoming-set existing-set)
        remove-from-db (set/difference existing-set incoming-set)]
    ;; With stored #{:missed-goals :system-mastery} and request [:system-mastery
    ;; :average-code-health], :average-code-health is inserted, :missed-goals deleted and
    ;; :system-mastery left alone; duplicate requests collapse in the set.
    (doseq [identifier not-in-db]
      (insert-status-badge db-spec project-id identifier))
    (doseq [identifier remove-from-db]
      (deauthorize-status-badge db-spec project-id identifier))))

(defn badge-authorized?
  [db-spec project-id identifier]
  ;; Any matching row yields true, no row yields nil rather than false.
  (if (seq (badge-by-project-id-and-identifier {:project_id project-id :identifier (name identifier)}
                                               {:connection db-spec}))
    true
    nil))
