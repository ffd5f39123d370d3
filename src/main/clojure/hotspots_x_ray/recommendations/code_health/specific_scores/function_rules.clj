;; Finds function-level smells in a per-file stats map and turns them into penalty points, scaled
;; against the threshold map `ths`. The smells are long, deeply nested, many-argument and complex
;; functions, brain methods and complex conditionals. Name-set helpers pull per-function entries
;; out of the stats, reduce them to names and combine them by set intersection or difference.
;; Penalty helpers divide measured values by thresholds and clamp the result with constants from
;; penalty-ranges. The complex-method penalty subtracts each function's complex-conditional penalty
;; so one function is not charged twice, and stats without per-function complexity data fall back
;; to a cc-max/longest-fn-loc path.
(ns hotspots-x-ray.recommendations.code-health.specific-scores.function-rules
  (:require [clojure.set :as set]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-length-rules :as function-length-rules]
            [hotspots-x-ray.recommendations.code-health.specific-scores.penalty-ranges :as penalty-ranges]))

(defn complex-functions [details]
  (:complex-functions details))

(defn deeply-nested-functions [details]
  (:nested-complexity-of-interest (:nested details)))

;; Entries are passed through the length thresholds in `ths` rather than taken raw from
;; :excess-long-functions.
(defn long-functions [ths details]
  (function-length-rules/long-functions-in ths (:excess-long-functions details)))

(defn excess-arguments-functions [details]
  (:fns-with-many-args (:fn-args details)))

(defn bumpy-roads-functions [details]
  (:bumps-by-severity (:bumps details)))

(defn brain-method-functions [ths details]
  ;; Entries are compared on name plus start and end line, so same-named functions at different
  ;; positions stay distinct; only functions present in all four lists survive the intersection.
  (let [common-props (fn [fn-infos] (set (map #(select-keys % [:name :start-line :end-line])
                                              fn-infos)))
        long-fns (common-props (long-functions ths details))
        deep-nesting (common-props (deeply-nested-functions details))
        excess-args (common-props (excess-arguments-functions details))
        complex-fns (common-props (complex-functions details))]
    (set/intersection long-fns
                      deep-nesting
                      excess-args
                      complex-fns)))

(defn names-of-functions-in
  "Handle the legacy case, where the data sometimes was just names (or nbrs)"
  [functions]
  ;; Only the first element decides the format, so a mixed list is read by its head; empty, nil or
  ;; numeric input yields an empty set.
  (let [f (first functions)]
    (cond
      (map? f)    (set (map :name functions))
      (string? f) (set functions) 
      :else       #{})))

(defn names-of-long-functions-in [ths {:keys [excess-long-functions] :as _stats}]
  (names-of-functions-in (function-length-rules/long-functions-in ths excess-long-functions)))

(defn- names-of-deeply-nested-functions-in [{:keys [nested-complexity-of-interest] :as _nested}]
  (names-of-functions-in nested-complexity-of-interest))

(defn names-of-excess-arguments-functions-in [{:keys [fns-with-many-args] :as _fn-args}]
  (names-of-functions-in fns-with-many-args))

(defn names-of-complex-functions [{:keys [complex-functions] :as _details}]
  (names-of-functions-in complex-functions))

(defn names-of-brain-methods
  "Our brain method rule comes from  Object-Oriented Metrics in Practice, by Michele Lanza and Radu Marinescu.
   Here's the rule:

     - HighLocForClass and (CYCLO >= High) and (MAXNESTING >= Several) and (NOAV > Many)."
  [ths {:keys [nested fn-args] :as details}]
  ;; Unlike brain-method-functions, this intersects on names alone, so two same-named functions
  ;; count as one.
  (let [large-locs           (names-of-long-functions-in ths details)
        deep-nesting         (names-of-deeply-nested-functions-in nested)
        excess-fn-args       (names-of-excess-arguments-functions-in fn-args)
        complex-functions    (names-of-complex-functions details)]
    (set/intersection large-locs
                      deep-nesting
                      excess-fn-args
                      complex-functions)))

(defn brain-method-exists? [ths details]
  (not (empty? (names-of-brain-methods ths details))))

(defn- god-function-cc-exists? [{:keys [god-function-cc]} {:keys [cc-max complex-functions]}]
  ;; Any per-function complexity entry settles it; otherwise cc-max must strictly exceed
  ;; god-function-cc, and a nil cc-max returns nil, which is falsy.
  (if (seq complex-functions)
    true
    (and cc-max (> cc-max god-function-cc))))

(defn complex-function-exists? [ths stats]
  (god-function-cc-exists? ths stats))

(defn complex-conditional-exists?
  [_ths {:keys [complex-conditionals]}]
  (seq complex-conditionals))

(defn make-fn-name->complex-conditional?
  "Returns a predicate which can be used to check if a function has
   Complex Conditionals. Typically used to recommend one refactoring
   over another (e.g. fix Complex Conditional before addressing the Complex Method as a whole."
  [_ths {:keys [complex-conditionals]}]
  ;; A set is itself a function, so calling the result with a name returns that name when it has
  ;; complex conditionals and nil otherwise.
  (set (map :name complex-conditionals)))

(defn long-functions-that-arent-complex
  [ths {:keys [excess-long-functions] :as stats}]
  ;; Long names minus complex names; filtering the original entries by that set returns full maps
  ;; (with :loc etc.) rather than bare names.
  (let [candidates (set/difference
                    (names-of-long-functions-in ths stats)
                    (names-of-complex-functions stats))]
    (filter (comp candidates :name)
            excess-long-functions)))

(defn large-function-exists? [ths stats]
  (seq (long-functions-that-arent-complex ths stats)))

(defn- god-function-loc-and-cc-hit-same-target?
  "A God function is identified by both LoC and CC; When they're in
   the same function, we punish it harder."
  [{:keys [cc-max-name longest-fn-loc-name]}]
  ;; Two missing names compare equal, so stats lacking both keys take the same-target branch of the
  ;; legacy penalty.
  (= cc-max-name longest-fn-loc-name))

(defn- penalties-for-god-function-cc [{:keys [dear-god-function-cc] :as ths} {:keys [cc-max] :as stats}]
  (if (god-function-cc-exists? ths stats)
    ;; Worked example: cc-max 30 and dear-god-function-cc 60 give the ratio 1/2, i.e. half of
    ;; high-cc-penalty, floored at 3 and capped at max-cc-penalty; dear-god-function-cc must be
    ;; non-zero or the division throws.
    (let [fraction-of-highest-penalty (/ cc-max dear-god-function-cc)
          penalty (*  fraction-of-highest-penalty penalty-ranges/high-cc-penalty)]
      (min (max penalty 3) penalty-ranges/max-cc-penalty))
    1)) ;; neutral factor when multiplied into the legacy penalty

(defn- penalties-for-god-function-loc [{:keys [dear-god-function-loc]} {:keys [longest-fn-loc]}]
  ;; No existence check here, so callers guard it with god-function-loc-exists?; the result is
  ;; floored at 1 and capped at max-loc-penalty.
  (let [fraction-of-highest-penalty (/ longest-fn-loc dear-god-function-loc)
        penalty (* fraction-of-highest-penalty penalty-ranges/high-loc-penalty)]
    (min (max penalty 1) penalty-ranges/max-loc-penalty)))

(defn- legacy-format-penalties-for-complex-function
  [ths stats]
  ;; If the largest CC and the longest function are the same function, the penalties multiply (LoC
  ;; factor capped at lower-loc-penalty, or 1 if absent); otherwise they add, each counting 0 when
  ;; absent.
  (if (god-function-loc-and-cc-hit-same-target? stats)
    (let [cc-penalty (penalties-for-god-function-cc ths stats)]
      (*
       cc-penalty
       (if  (function-length-rules/god-function-loc-exists? ths stats)
         (min (penalties-for-god-function-loc ths stats) penalty-ranges/lower-loc-penalty) 
         1)))
    (let [cc-penalty (if (god-function-cc-exists?  ths stats)
                       (penalties-for-god-function-cc  ths stats)
                       0)
          loc-penalty (if  (function-length-rules/god-function-loc-exists? ths stats)
                        (penalties-for-god-function-loc ths stats)
                        0)]
      (+
       cc-penalty
       loc-penalty))))

(defn penalties-for-long-functions [ths stats]
  (let [fns (long-functions-that-arent-complex ths stats)]
    ;; Zero when every long function is also complex, since those are charged through the
    ;; complex-function penalty instead.
    (if (not (empty? fns))
      (function-length-rules/penalties-for-long-functions ths fns)
      0)))

(defn- ->long-function->loc
  "When punishing complex methods we want to make sure the maximum penalty is used.
   This means we need to take the LoC into account in case it has a stronger punishment
   than CC."
  [{:keys [excess-long-functions] :as _stats}]
  ;; A map from name to :loc; if a name repeats, the later entry wins.
  (into {}
        (map (juxt :name :loc)
             ;; since we already know these functions have been flagged as
             ;; excessively large we don't need to apply more logic to detect that.
             excess-long-functions)))

(defn- distribute-penalty-for
  "Complexity punishments scale with the severity of the violation. That way, even a minor
   improvement is likely to have a positive code health impact _unless_ the maximum
   threshold has been met. In that case it's a longer journey."
  [{:keys [measured-value
           upper-value-penalty-range
           maximum-penalty]}]
  ;; Worked example: 15 measured against an upper range of 10 with maximum 4 yields 6, so values
  ;; beyond the range are not capped here.
  (*
   (/ measured-value upper-value-penalty-range)
   maximum-penalty))

(defn- complex-conditional-punishment-for
  [{:keys [complex-conditional-max-branches-alert]
    :or {complex-conditional-max-branches-alert 10}
    :as _ths}
   {:keys [details] :as _ccd}]
  ;; Each conditional in :details contributes branches/alert times the maximum, e.g. 5 and 10
  ;; branches with the default alert of 10 give 1.5 times the maximum; an empty list falls to the
  ;; minimum penalty.
  (max penalty-ranges/min-penalty-for-complex-conditional
       (reduce +
               (map (fn [{:keys [branches]}]
                      (distribute-penalty-for {:measured-value branches
                                               :upper-value-penalty-range complex-conditional-max-branches-alert
                                               :maximum-penalty penalty-ranges/max-penalty-for-complex-conditional}))
                    details))))

(defn complex-conditionals->fn->penalty-points
  "Let's encapsulate this step so that we can re-use the result as a look-up table
   when punishing Complex Methods. Remember, the Complex Conditional score needs to
   be substracted from the Complex Method penalty so that we don't double-punish."
  [ths {:keys [complex-conditionals]}]
  ;; Keyed by function name, so duplicate names keep only the last entry, and the sum in
  ;; penalties-for-complex-conditional counts each name once.
  (into {}
        (map (fn [{:keys [name] :as ccd}]
               [name
                (complex-conditional-punishment-for ths ccd)])
             complex-conditionals)))

(defn penalties-for-complex-conditional
  [ths details]
  (reduce + (vals (complex-conditionals->fn->penalty-points ths details))))

(defn- adjust-complex-method-penatly-for-complex-conditionals
  "See comments above -- do not double-punish. Instead, subtracted
   the already accumulated damage from Complex Conditionals.
   Just make sure to respect the minimum penalty barrier -- we do
   want to give prominence to Complex Methods."
  [ccd-fn-name->penalty-point
   {:keys [p name] :as _complex-method-penalty}]
  ;; A function without complex conditionals subtracts 0 and keeps its full CC penalty.
  (- p (get ccd-fn-name->penalty-point name 0)))

(defn- maximum-penalty-for-fns-that-are-both-large-and-complex
  [{:keys [dear-god-function-cc
           dear-god-function-loc] :as ths}
   {:keys [complex-functions] :as stats}]
  (let [fn->loc (->long-function->loc stats)
        ccd-fn-name->penalty-point (complex-conditionals->fn->penalty-points ths stats)]
    ;; Per complex function the larger of the adjusted CC penalty and the LoC penalty is taken; the
    ;; sum is then floored at the long-and-complex minimum and capped at the multi-function
    ;; maximum.
    (min penalty-ranges/max-cc-penalty-for-multiple-functions
         (max penalty-ranges/min-penalty-for-long-and-complex-functions
              (reduce +
                      (map (fn [{:keys [cc name] :as _fn}]
                             (let [cc-penalty (-> {:measured-value cc
                                                   :upper-value-penalty-range dear-god-function-cc
                                                   :maximum-penalty penalty-ranges/high-cc-penalty}
                                                  distribute-penalty-for)
                                   loc-penalty (-> dear-god-function-loc
                                                   ;; Functions absent from :excess-long-functions are
                                                   ;; passed a LoC of 0 through the thread-first call,
                                                   ;; with the threshold as the first argument.
                                                   (function-length-rules/penalty-for (get fn->loc name 0)))
                                   total-cc-penalty (-> ccd-fn-name->penalty-point
                                                        (adjust-complex-method-penatly-for-complex-conditionals
                                                         {:p cc-penalty :name name}))]
                               (max total-cc-penalty loc-penalty))) 
                           complex-functions))))))

(defn penalties-for-complex-function 
  [ths {:keys [complex-functions] :as stats}]
  ;; Empty or nil :complex-functions selects the legacy path.
  (if (seq complex-functions)
    ;; with per-function complexity data, every offending function adds to a capped total;
    ;; otherwise fall back to the legacy cc-max/longest-fn-loc based penalties.
    (maximum-penalty-for-fns-that-are-both-large-and-complex ths stats)
    (legacy-format-penalties-for-complex-function ths stats)))

(defn penalties-for-brain-methods [ths stats]
  (let [bm (names-of-brain-methods ths stats)]
    ;; Each distinct brain-method name adds a flat 4 points.
    (* (count bm) 4)))

(defn very-long-loc-function-exists? [{:keys [dear-god-function-loc] :as _ths} {:keys [longest-fn-loc] :as _stats}]
  ;; Strictly greater, so a function exactly at dear-god-function-loc does not count.
  (> longest-fn-loc dear-god-function-loc))
