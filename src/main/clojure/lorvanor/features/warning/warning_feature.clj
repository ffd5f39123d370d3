;; Builds the early-warning list for an analysis. Incoming analysis warnings are dispatched on
;; their warning type to format-analysis-warning, which takes a fixed warning definition and adds a
;; counted description; insert-warnings-for-analysis then stores them through warning-db. On
;; reading, stored rows lose the "0 Missed goals" entries and are merged back with their
;; definitions by name. They are then joined with code health warnings computed from JSON result
;; files in the analysis directory and sorted by :prio. A nil from the database stays nil all the
;; way out instead of becoming an empty list.
(ns lorvanor.features.warning.warning-feature
  (:require [lorvanor.features.warning.warning-db :as warning-db]
            [ixravan.analysis.analysis-warning-types :as warning-types]
            [ixravan.analysis.analysis-warnings :as analysis-warnings]
            [ixravan.recommendations.code-health-trends :as code-health-trends]
            [taoensso.timbre :as log]
            [clojure.java.io :as io]
            [ixravan.util.json :as json]
            [ixravan.analysis.paths :as paths])
  (:import [java.io File]))

;; Each argument is a [sym linkable] pair, and the def takes only the unqualified name of sym, so a
;; pair like [warning-types/foo "foo-link"] defines foo in this namespace as that map plus
;; :linkable-name "foo-link".
(defmacro intern-warning-symbols-with-linkable-names
  "Use this to import the warning symbols defined in
  ixravan-analysis (`ixravan.analysis.analysis-warning-types`). When
  imported, the maps are decorated with the `:linkable-name` field
  which is specific to on-prem. Cloud defines its own linkable
  names."
  [& symbol-linkable-pairs]
  `(do ~@(for [[sym linkable] symbol-linkable-pairs]
           `(def ~(symbol (name sym)) (assoc ~sym :linkable-name ~linkable)))))

;; Each definition carries :name, which is the lookup key in warnings-by-name, and :prio, which is
;; sorted ascending so that lower numbers are listed first.
(def rising-spot-warning
  (assoc
   {:name "Rising Hotspot"
    :prio 7
    :category "warning"
    :explanation "A Rising Hotspot is a module that rapidly becomes a hotspot. This is typically a sign of high development activity such as new features or bugfixes. When this warning fires, you need to ensure that the quality of the module is under control."}
   :linkable-name "risingspots"))

(def complexity-trend-warning
  (assoc
   {:name "Complexity Trends"
    :prio 6
    :category "warning"
    :explanation
    "One or more files show a rapid increase in complexity. It's highly recommended that you inspect the code and prevent possible quality issues as soon as possible."}
   :linkable-name "complexitytrendwarning"))

(def exdevs-trend-warning
  (assoc
   {:name "Possible Ex-Developers"
    :prio 4
    :category "warning"
    :explanation
    "We have detected a number of non-contributing authors in addition to your known ex-developers. Perhaps you want to mark these as ex-developers too?"}
   :linkable-name "exdevswarning"))

(def teamless-authors-warning
  (assoc
   {:name "Teamless Authors"
    :prio 4
    :category "warning"
    :explanation
    "We have detected a number of authors that aren't assigned to a team. By assigning them in the Teams/Developers configuration, team analyis results will be improved."}
   :linkable-name "teamless-authors"))

(def high-risk-commits-warning
  (assoc
   {:name "High Risk Commits"
    :prio 8
    :category "warning"
    :explanation
    "There were recent commits that exceeded the configured threshold for an early warning."}
   :linkable-name "highriskcommitswarning"))

(def branch-ttl-warning
  (assoc
   {:name "Long Lived Branch"
    :prio 5
    :category "warning"
    :explanation
    "There are branches with active development that live longer than expected."}
   :linkable-name "branchttlwarning"))

(def augmented-analysis-warning
  (assoc
   {:name "Supervised File"
    :prio  1
    :category "danger"
    :explanation "Missed goals based on your augmented analysis input."}
   :linkable-name "supervisedspotwarning"))

;; Reuses the shared definition from warning-types and adds only the on-prem :linkable-name.
(def code-health-decline-warning
  (assoc warning-types/code-health-decline-warning
         :linkable-name "code-health-degradation"))

;; This definition is not in supported-warnings, so with-details never attaches it to a stored row;
;; it appears only through rising-code-health-issues-from.
(def
  rising-hotspots-code-health-issues
  (assoc
   {:name "Code Health issues in Rising Hotspots"
    :prio 2
    :category "warning"
    :explanation "There has been increased development activity in these areas and they now decline in code health."}
   :linkable-name "rising-hotspots-code-health-issues"))

;; Like the rising-hotspots definition, this is absent from supported-warnings and is produced only
;; by predict-code-health-degradation-from.
(def code-health-predicted-decline-warning
  (assoc
   {:name "Prediction: Future Code Health Decline"
    :prio 2
    :category "warning"
    :explanation "These files are likely to degrade in code health unless acted upon."}
   :linkable-name "predicted-code-health-degradation"))

(def author-alias-merge-suggestions-warning
  (assoc
   {:name "Author alias merge suggestions"
    :prio 6
    :category "warning"
    :explanation
    "We have detected authors that share the same email addresses. By merging them in the author alias mapping interface, social analyis results will be improved."}
   :linkable-name "authoraliaswarning"))

(def code-health-improvement
  (assoc warning-types/code-health-improvement
         :linkable-name "code-health-improved"))

;; Only definitions listed here can be re-joined to stored warnings by their :name.
(def
  ^:private
  supported-warnings
  [rising-spot-warning
   complexity-trend-warning
   exdevs-trend-warning
   teamless-authors-warning
   high-risk-commits-warning
   branch-ttl-warning
   augmented-analysis-warning
   code-health-decline-warning
   author-alias-merge-suggestions-warning
   code-health-improvement
   ])

;; Maps each :name string to its definition, e.g. "Rising Hotspot" to rising-spot-warning; if two
;; definitions shared a name, into {} would keep the later one.
(def ^:private warnings-by-name
  (into {} (map (fn [{:keys [name] :as w}]
                  [name w])
                supported-warnings)))

;; Dispatches on the ::analysis-warnings/warning-type value; there is no :default method, so an
;; unknown type throws when formatted.
(defmulti format-analysis-warning ::analysis-warnings/warning-type)

(defn- describe [warning description]
  ;; The right-hand map wins in merge, so any :description already in the definition is replaced.
  (merge warning {:description description}))

(defmethod format-analysis-warning ::analysis-warnings/rising-hotspots
  [{hotspots ::analysis-warnings/hotspots}]
  ;; Pluralises only when the count is not exactly 1, so an empty hotspot collection yields "0
  ;; Rising Hotspots".
  (let [n (count hotspots)
        description (if (= 1 n)
                      "1 Rising Hotspot"
                      (format "%d Rising Hotspots" n))]
    (describe rising-spot-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/complexity-increase
  [{yellow-markers ::analysis-warnings/yellow-markers
    red-markers ::analysis-warnings/red-markers}]
  ;; Both marker values are numbers that get added, not collections, e.g. 2 red plus 1 yellow gives
  ;; "3 Complexity Warnings"; a missing value would make + throw.
  (let [n-warnings (+ red-markers yellow-markers)
        description (if (= 1 n-warnings)
                      "1 Complexity Warning"
                      (format "%d Complexity Warnings" n-warnings))]
    (describe complexity-trend-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/ex-authors
  [{authors ::analysis-warnings/authors}]
  (let [n (count authors)
        description (if (= 1 n)
                      "1 Possible Ex-Developer"
                      (format "%d Possible Ex-Developers" n))]
    (describe exdevs-trend-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/teamless-authors
  [{authors ::analysis-warnings/authors}]
  (let [n (count authors)
        description (if (= 1 n)
                      "1 Teamless Author"
                      (format "%d Teamless Authors" n))]
    (describe teamless-authors-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/high-risk-commits
  [{number-of-risk-commits ::analysis-warnings/number-of-risk-commits}]
  ;; Here the input is already a count, so it is compared and printed directly.
  (let [description (if (= 1 number-of-risk-commits)
                      "1 High Risk Commit"
                      (format "%d High Risk Commits" number-of-risk-commits))]
    (describe high-risk-commits-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/branch-long-ttl
  [{red-warnings ::analysis-warnings/red-warnings
    yellow-warnings ::analysis-warnings/yellow-warnings}]
  ;; Adds red and yellow counts, e.g. 1 red plus 0 yellow takes the singular "1 Long Lived Branch".
  (let [total-ws (+ red-warnings yellow-warnings)
        description (if (= 1 total-ws)
                      "1 Long Lived Branch"
                      (format "%d Long Lived Branches" total-ws))]
    (describe branch-ttl-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/notes-category-warning
  [{supervision-warnings ::analysis-warnings/supervision-warnings}]
  ;; A count of 0 produces "0 Missed goals", which false-positives drops again when warnings are
  ;; read back.
  (let [description (if (= 1 supervision-warnings)
                      "1 Missed goal"
                      (format "%d Missed goals" supervision-warnings))]
    (describe augmented-analysis-warning description)))

(defmethod format-analysis-warning ::analysis-warnings/author-alias-merge-suggestions
  [{mergeable-aliases ::analysis-warnings/mergeable-aliases
    mergeable-authors ::analysis-warnings/mergeable-authors}]
  (describe
   author-alias-merge-suggestions-warning
   ;; Plural suffixes use > 1, so 0 keeps the singular; for example, 3 aliases and 1 author give "3
   ;; aliases can be automatically merged into 1 author."
   (format "%s alias%s can be automatically merged into %s author%s."
           mergeable-aliases
           (if (> mergeable-aliases 1) "es" "")
           mergeable-authors
           (if (> mergeable-authors 1) "s" ""))))

(defn- with-details [{:keys [name] :as warning}]
  ;; The stored row comes first, so on shared keys the definition overrides it; a name not in
  ;; warnings-by-name merges nil and leaves the row unchanged.
  (merge warning
         (get warnings-by-name name)))

(defn insert-warnings-for-analysis [db-spec analysis-id warnings]
  ;; map is lazy; the formatting calls actually run while doseq walks the sequence for logging, and
  ;; the same realised sequence is then passed to the insert.
  (let [formatted-warnings (map format-analysis-warning warnings)]
    (doseq [{:keys [name]} formatted-warnings]
      (log/info "Detected warning " name " for analysis " analysis-id))
    (warning-db/insert-warnings-for-analysis! db-spec analysis-id formatted-warnings)))

(defn- false-positives
  "The root cause is somewhere else, but the consequence here is that we get an
   early warning on the dashboard for '0 missed goals'."
  [warning]
  ;; Matches only this exact description text, which is the zero case of the augmented-analysis
  ;; formatter.
  (= "0 Missed goals"
     (:description warning)))

(defn- warnings-from-database
  [db-spec analysis-id]
  ;; A nil from the database is kept as nil instead of becoming an empty sequence, so callers can
  ;; tell the two cases apart.
  (let [found (warning-db/warnings-for-analysis db-spec analysis-id)
        kept (if (nil? found)
               nil
               (remove false-positives found))]
    (if (nil? kept)
      nil
      (map with-details kept))))

(defn warnings-for [db-spec analysis-id]
  (let [found (warnings-from-database
               db-spec
               analysis-id)]
    (if (nil? found)
      nil
      ;; Ascending by :prio, so augmented-analysis warnings (prio 1) come before high-risk commits
      ;; (prio 8).
      (sort-by :prio found))))

(defn- code-health-degradation-warning-from [analysis-id {:keys [monthly yearly] :as _code-health-recommendations}]
  ;; Monthly and yearly entries are counted together, e.g. 2 monthly and 1 yearly give "3 files
  ;; decline in Code Health"; a zero total returns nil, which combine-warnings-for later removes.
  (let [n-month (count monthly)
        n-year (count yearly)
        n-degrading (+ n-month n-year)]
    (when (> n-degrading 0)
      (merge
       code-health-decline-warning
       {:description (if (== n-degrading 1)
                       "1 file declines in Code Health"
                       (str n-degrading " files decline in Code Health"))
        :analysis analysis-id
        :is-short-format true}))))

(defn- predict-code-health-degradation-from [analysis-id {:keys [predictions] :as _code-health-recommendations}]
  ;; Counts the :predictions entries; it returns nil when there are none.
  (let [n-degrading (count predictions)]
    (when (> n-degrading 0)
      (merge
       code-health-predicted-decline-warning
       {:description (if (== n-degrading 1)
                       "Prediction: 1 file is likely to decline in Code Health"
                       (str "Prediction: " n-degrading " files are likely to decline in Code Health"))
        :analysis analysis-id
        :is-short-format true}))))

(defn- rising-code-health-issues-from [analysis-id rising-spots]
  ;; rising-spots is the :markers value from the rising-hotspots JSON; the shared sentence about
  ;; investigating is appended to either count sentence.
  (let [n-degrading (count rising-spots)]
    (when (> n-degrading 0)
      (merge
       rising-hotspots-code-health-issues
       {:description (str
                      (if (== n-degrading 1)
                        "1 file climbs on the hotspot ranking, and that file has declining Code Health."
                        (str n-degrading " files are climbing on the hotspot ranking, and have declining Code Health."))
                      " Investigate and Supervise to ensure it isn't a growing concern.")
        :analysis analysis-id
        :is-short-format true}))))

(defn- code-health-improvements-from [analysis-dir analysis-id {:keys [improvements] :as _code-health-recommendations}]
  (if
   ;; Improvements are reported only when has-improvement-scores? is truthy; the partial gives it a
   ;; function that builds paths inside analysis-dir.
   (code-health-trends/has-improvement-scores? (partial paths/make-analysis-path-to analysis-dir))
    (let [n-improved (count improvements)]
      (when (> n-improved 0)
        (merge
         code-health-improvement
         {:description (if (== n-improved 1)
                         "1 file improves in Code Health"
                         (str n-improved " files improve in Code Health"))
          :analysis analysis-id
          :is-short-format true})))
    nil))

(defn- parse-code-health-results-from [analysis-dir file-name]
  (let [results-file (io/file analysis-dir file-name)]
    ;; A missing results file gives nil, which makes the callers' if-let produce an empty vector;
    ;; the callers read keyword keys from the parsed result.
    (when (.exists ^File results-file)
      (json/read results-file))))

(defn- hotspots-code-health-evolution [analysis-id analysis-dir]
  ;; Returns three entries, any of which may be nil, all built from the same
  ;; :code-health-degradations section.
  (if-let [p (parse-code-health-results-from analysis-dir paths/code-health-trend-recommendations-json)]
    [(code-health-degradation-warning-from analysis-id (:code-health-degradations p))
     (predict-code-health-degradation-from analysis-id (:code-health-degradations p))
     (code-health-improvements-from analysis-dir analysis-id (:code-health-degradations p))]
    []))

(defn- rising-hotspots-code-health-warnings [analysis-id analysis-dir]
  ;; Yields an empty vector when the file is missing or has no :markers.
  (if-let [p (:markers (parse-code-health-results-from analysis-dir paths/rising-hotspots-code-health-issues-json))]
    [(rising-code-health-issues-from analysis-id p)]
    []))

(defn- code-health-warnings [analysis-id analysis-dir]
  ;; into onto the vector appends the rising-hotspots entry after the three evolution entries.
  (into
   (hotspots-code-health-evolution analysis-id analysis-dir)
   (rising-hotspots-code-health-warnings analysis-id analysis-dir)))

(defn- combine-warnings-for [w1 w2]
  ;; The call site passes the computed code health warnings as w1 and the database seq as w2; into
  ;; on a seq prepends, so order here is arbitrary until the later sort, and the nil entries for
  ;; zero counts are dropped.
  (remove nil? (into w2 w1)))

;; Adds the code health warnings to the ones found in the database.
(defn all-warnings-for-analysis
  [db-spec analysis-id analysis-dir]
  ;; When the database gives nil, no code health warnings are computed either and the whole result
  ;; is nil.
  (let [found (warnings-for db-spec analysis-id)
        combined (if (nil? found)
                   nil
                   (combine-warnings-for (code-health-warnings analysis-id analysis-dir) found))
        sorted (if (nil? combined)
                 nil
                 ;; sort-by is stable, so warnings with equal :prio keep their combined order.
                 (sort-by :prio combined))]
    (if (nil? sorted)
      nil
      ;; :prio is only needed for ordering, so it is stripped from each warning before the lazy
      ;; result is returned.
      (map (fn [w]
             (dissoc w :prio))
           sorted))))
