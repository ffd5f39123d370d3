;; Turns data downloaded from project management projects into analysis tables: cost per item, lead
;; and cycle times per item and per file, and the type of work behind each item. Projects are maps
;; read through keys such as :cost-unit, :items, :transitions, :work-in-progress-transition and
;; :workTypes. fail-when-incompatible-pm-sources reports and throws when projects mix cost units.
;; transition-time-by-item pairs each started item with its start timestamp, and
;; cycle-times-by-identifiable-item takes such transition times together with commits. Work types
;; from all projects are merged into one ordered column list, and each item's row is realigned to
;; that list, with zero for columns its project lacks.
(ns ^{:doc "Data mining related functionality for project management integration.
  Deals with transformation of data downloaded from a project management provider.
  See also `ixravan.analysis.data-miner`."} ixravan.analysis.project-management.metrics
  (:require [clojure.set :as set]
            [clojure.spec.alpha :as s]
            [ixravan.analysis.pm-management-specs :as pm-specs]
            [ixravan.analysis.project-management.issues-outliers-detection :as detection]
            [ixravan.errors.reporting-policy :as p]
            [evolutionary-metrics.analysis.cost-options.by-lead-times :as by-lead-times]))

(def cost-unit-is-issues "issues")

;; Returned by type-of-work-by-identifiable-item when there are no projects.
(def empty-result-for-work-types
  {:supported-types []
   :items-with-types []})

;; A project without :cost-unit adds nil to the set, which error-message-for-invalid-cost-units
;; treats as a configuration problem.
(defn- costs-units-from [projects]
  (into #{} (map :cost-unit projects)))

(def cycle-time-in-development-option "cycle-time-in-development")

(def minutes-reported-in-pm-tool-option "minutes")

(def supported-cost-unit-types
  #{cycle-time-in-development-option
    "points"
    "commits"
    "loc"
    cost-unit-is-issues
    minutes-reported-in-pm-tool-option})

(defn- supported-cost-unit-types?
  [projects]
  (let [cost-units (costs-units-from projects)]
    ;; Passes only for exactly one distinct unit that is also supported, e.g. #{"points" "loc"}
    ;; fails the count and #{nil} fails the subset check.
    (and (= 1 (count cost-units))
         (set/subset? cost-units supported-cost-unit-types))))

(defn- error-message-for-invalid-cost-units [cost-units]
  (if (some nil? cost-units)
    "Incorrect PM project configuration: make sure you have configured the correct Ticket/Task IDs in both the (Jira) plugin and IxraVan"
    (str "Incompatible PM projects discovered. All of them MUST use the same cost unit, but you have: " (pr-str cost-units))))

(defn fail-when-incompatible-pm-sources
  "In case the user configures multiple PM data sources, all those
   projects have to agree upon what kind of cost they represent.
   For example, mixin a cost in hours with another project that uses
   story points isn't a receipt for success."
  [context projects]
  ;; An empty project list passes through unchanged.
  (if (or (empty? projects)
          (supported-cost-unit-types? projects))
    projects ;; all good.
    (let [cost-units (costs-units-from projects)
          error-message (error-message-for-invalid-cost-units cost-units)]
      ;; The error is reported to the context with its remedy before the throw aborts the caller.
      (p/report-error context
                      {:description error-message
                       :remedy "Ensure all Jira projects have the same specified cost unit type."})
      (throw (Exception. error-message)))))

;; Maps a seq of items to a vector of [id cost] pairs.
(def extract-id-and-cost (partial mapv (juxt :id :cost)))

;; Invalid issues are shown without their unusable :lead-time.
(defn- presentable-missing [issues]
  (map (fn [i]
         (dissoc i :lead-time)) issues))

(defn- ensure-default-cost-option
  [{:keys [cost-value-in-hours-for-invalid-issue] :as analysis-project}]

  ;; Only a non-negative integer is kept; nil, negative or fractional values such as 1.5 become 1.
  (if (and (some? cost-value-in-hours-for-invalid-issue)
           (nat-int? cost-value-in-hours-for-invalid-issue))
    analysis-project
    (assoc analysis-project :cost-value-in-hours-for-invalid-issue 1)))

(defn cost-by-identifiable-item
  "Creates a seq with the cost of implementing a specific feature, bug, etc."
  [projects]
  ;; Flattens all projects into one seq of pairs, e.g. items a, b and c across two projects give
  ;; ([a ca] [b cb] [c cc]).
  (mapcat extract-id-and-cost (map :items projects)))

;; Renames :lead-time to :cycle-time and keys the result by issue.
(defn- lead-times-item->cycle-times-item
  [{:keys [issue lead-time first-commit-date last-commit-date]}]
  [issue {:cycle-time lead-time
          :first-commit first-commit-date
          :last-commit last-commit-date}])

(defn- cycle-times-by-file
  [issues-with-lead-times]
  (->> issues-with-lead-times
       (mapcat :cycle-time-by-entities)
       ;; Groups per-entity records from all issues by entity name; into prepends each new record,
       ;; so the record reduced last comes first in its vector.
       (reduce (fn [acc {:keys [entity-name author
                                cycle-time
                                loc-added]}]
                 (let [prev-cts (get acc entity-name)]
                   (assoc acc entity-name (into [{:author author
                                                  :cycle-time cycle-time
                                                  :loc-added loc-added}] prev-cts)))) {})))

(defn- issues-with-cycle-times-by-file
  "Used for data mining where we collect granular information, at the file level, for
   each issue."
  [issues-with-lead-times]
  ;; Yields one record per issue and file, each file impact tagged with its :issue.
  (mapcat (fn [{:keys [issue cycle-time-by-entities]}]
            (map (fn [file-impact-of-issue]
                   (assoc file-impact-of-issue :issue issue)) cycle-time-by-entities)) issues-with-lead-times))

(defn- add-detailed-cycle-times
  [{:keys [feature-flag-data-mining-for-knowledge-impact] :as _analysis-project} results-so-far issues-with-lead-times]
  ;; The per-file details are only added when the feature flag is enabled.
  (if feature-flag-data-mining-for-knowledge-impact
    (merge results-so-far
           {:issues-with-cycle-times-by-file (issues-with-cycle-times-by-file issues-with-lead-times)})
    results-so-far))

(defn cycle-times-by-identifiable-item
  [transition-times commits analysis-project]
  ;; The defaulted cost option feeds only the lead time calculation. Issues failing
  ;; valid-lead-time? become :invalid-items; outlier detection sees only valid ones, its :sanitized
  ;; issues become :items and the ids of its :outliers are listed, while per-file cycle times use
  ;; every valid issue, outliers included.
  (let [issues-with-possible-lead-times (by-lead-times/issues->lead-time transition-times
                                                                         (ensure-default-cost-option analysis-project)
                                                                         commits)
        missed-issues (remove by-lead-times/valid-lead-time? issues-with-possible-lead-times)
        valid (filter by-lead-times/valid-lead-time? issues-with-possible-lead-times)
        {:keys [sanitized outliers]} (detection/outlier-aware-cycle-times analysis-project valid)
        cycle-times (cycle-times-by-file valid)
        invalid-items (presentable-missing missed-issues)
        outlier-issues (mapv :issue outliers)
        results {:items (map lead-times-item->cycle-times-item sanitized)
                 :invalid-items invalid-items
                 :outliers outlier-issues
                 :cycle-time-by-entity  cycle-times}]
    ;; The per-file detail is also built from all valid issues, not just the sanitized ones.
    (add-detailed-cycle-times analysis-project results valid)))

(defn- format-item-transitions-for-project
  [{:keys [transitions work-in-progress-transition items] :as _project}]
  ;; The transition at which work is considered _active_, i.e. the starting
  ;; point of the lead time calculation, is given by the
  ;; `work-in-progress-transition` key.
  (let [wip-ix (if (nil? transitions)
                 nil ;; indexOf returns -1 when we pass a nil argument
                 ;; The position of the WIP transition in the project's transition names picks the
                 ;; timestamp from each item's own transitions, so both must share that order; a
                 ;; missing name gives -1.
                 (.indexOf transitions work-in-progress-transition))]
    ;; A nil or -1 index means this project contributes no pairs.
    (if (nat-int? wip-ix)
      (->>
       (map
        (fn [{id :id item-transitions :transitions}]
          [id
           ;; nth without a default throws when an item's transitions vector is non-nil and shorter
           ;; than wip-ix + 1.
           (nth item-transitions wip-ix)]) items)
       ;; A nil timestamp means the item never reached the WIP state, so it is dropped.
       (remove (fn [[_id v]] (nil? v)))
       ;; Forces the lazy sequence inside this call.
       (doall))
      [])))

(defn transition-time-by-item
  "To calculate lead times, we need to know when an issue transitioned into an active/ongoing state in Jira.
   Note that we might not have transitions for all issues; same might not have been started yet."
  [projects]
  (if (not (empty? projects))
    (mapcat format-item-transitions-for-project projects)
    []))

(defn- unify-work-types
  [all-types]
  ;; Without an initial value, reduce starts from the first project's list and appends types not
  ;; seen yet, keeping first-seen order: ["Bug" "Feature"] and ["Feature" "Chore"] give ("Bug"
  ;; "Feature" "Chore").
  (reduce
   (fn [acc types] (let [overlapping (set/intersection (set acc) (set types))
                         unique (remove overlapping types)]
                     (concat acc unique)))
   all-types))

(defn- adapt-single-item-to-work-types
  [all-work-types my-work-types my-identifiable-work-type]
  ;; A row is [id v1 v2 ...] ordered like the project's own types; it is reordered to
  ;; all-work-types with 0 for absent types, e.g. types ["Bug" "Chore"], row [42 3 1] and all types
  ;; ["Bug" "Feature" "Chore"] give (42 3 0 1).
  (let [my-id (first my-identifiable-work-type)
        my-work-spec (rest my-identifiable-work-type)
        my-spec (into {} (map vector my-work-types my-work-spec))]
    (assert (= (count my-work-spec) (count my-work-types)))
    (concat [my-id] (map #(get my-spec % 0) all-work-types))))

(defn adapt-to-shared-work-types
  [all-work-types labels items]
  (map
   ;; Walks labels and items in parallel, one pair per project.
   (fn [label project-items]
     ;; flatten turns {:id 42 :types [3 1]} into [42 3 1], so :types must list values in the same
     ;; order as the project's :workTypes.
     (->> (map #(-> % ((juxt :id :types)) flatten vec) project-items)
          (mapv (partial adapt-single-item-to-work-types all-work-types label)))) labels items))

(defn- unify-items [all-work-types projects]
  (let [labels (map :workTypes projects)
        items (map :items projects)]
    (assert (= (count labels) (count items)))
    ;; Concatenates the per-project rows into one seq.
    (->> (adapt-to-shared-work-types all-work-types labels items) (apply concat))))

;; Spec for the input projects and the returned table, usable for instrumentation.
(s/fdef type-of-work-by-identifiable-item
  :args (s/cat :projects ::pm-specs/pm-projects)
  :ret ::pm-specs/type-of-work-items)

(defn type-of-work-by-identifiable-item
  "Maps a PM project response to a table that specifies the type of work behind each
   identifiable item. This data is used to look at trends like
   an increase in maintenance activity inside a Hotspot.

   NOTE: The actual types are unknown here - it's a responsibility
   of the PM integration to interpret them and, possibly, combine
   multiple labels into a shared type (e.g. 'Bug' and 'Refactoring' may both
   be combined into 'Maintenance')."
  [projects]
  ;; Without projects there are no types, so the empty result is returned.
  (if (not (empty? projects))
    (let [all-work-types (unify-work-types (map :workTypes projects))]
      {:supported-types all-work-types
       :items-with-types (unify-items all-work-types projects)})
    empty-result-for-work-types))
