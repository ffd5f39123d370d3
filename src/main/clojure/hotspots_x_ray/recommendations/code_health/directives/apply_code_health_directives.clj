;; Removes the code-health findings that per-function directives suppress, so they no longer count
;; when the code properties are scored. apply-directives-to handles the app-code and test-code
;; segments separately; each segment's :directives (a function name plus the rules it waives)
;; become a map from rule to the set of waived function names. Every rule named in any directive is
;; then dispatched once through apply-directive, threading the segment through a reduce. Most
;; methods drop entries by :name from a top-level or nested collection; duplication rules also
;; recount clones, and brain-method expands into four other rules. Afterwards the legacy maximum
;; fields are refreshed for the rules that ran.
(ns hotspots-x-ray.recommendations.code-health.directives.apply-code-health-directives
  (:require [taoensso.timbre :as log]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.smells.nested-complexity :as nested-results]))

;; Dispatches on the rule value itself; every method takes the whole segment and the rule-to-names
;; map and returns the updated segment.
(defmulti apply-directive
  (fn [_code-properties rule->fns code-health-rule]
    code-health-rule))

;; Returning the properties unchanged lets one unsupported rule pass through the reduce without
;; stopping the other directives.
(defmethod apply-directive :default
  [code-properties _rule->fns code-health-rule]
  (log/warn "Trying to apply unsupported code health directive: " code-health-rule " (ignoring this rule)")
  code-properties)

(defn- drop-matching-fns [code-properties fns-to-drop cps-element-to-drop-from]
  ; If there are no matching functions to drop, we return the original code
  ; properties.
  (if-not (empty? fns-to-drop)
    ;; fns-to-drop is a set, so it acts as the predicate on each entry's :name; the collection
    ;; comes back as a lazy sequence, and an absent element becomes an empty one.
    (assoc code-properties cps-element-to-drop-from (remove #(fns-to-drop (:name %))
                                                            (get code-properties cps-element-to-drop-from)))
    code-properties))

(defn- drop-fns-with-matching-directive
  "All directives have the same basic algorithm, only the elements of the code
   properties and the actual rule (e.g. Complex Method) differ.
   This function captures that common algorithm."
  [code-properties rule->fns rule cps-element-to-drop-from]
  ;; nil when no directive names this rule, which drop-matching-fns treats as nothing to drop.
  (let [fns-to-ignore (get rule->fns rule)]
    (drop-matching-fns code-properties fns-to-ignore cps-element-to-drop-from)))

(defmacro def-applicator-for
  "A small DSL for defining defmethods for each rule."
  [rule element-to-drop]
  `(defmethod apply-directive ~rule
     [code-properties# rule->fns# rule-name#]
     ;; rule-name# is the dispatch value, so the lookup uses the same rule the method was
     ;; registered for.
     (drop-fns-with-matching-directive code-properties# rule->fns# rule-name# ~element-to-drop)))

(defmacro def-nested-applicator-for
  "Some code health rules apply to nested elements. We could attempt a multi arity macro, but I
   think that's more complex than this explicit version."
  [rule containing-element sub-element-to-drop]
  `(defmethod apply-directive ~rule
     [code-properties# rule->fns# rule-name#]
     ;; Filters inside the containing map and writes it back, e.g. bumpy-road filters
     ;; :bumps-by-severity within :bumps.
     (let [sub-element# (get code-properties# ~containing-element)
           updated# (drop-fns-with-matching-directive sub-element# rule->fns# rule-name# ~sub-element-to-drop)]
       (assoc code-properties# ~containing-element updated#))))

(def-applicator-for p/complex-method
  :complex-functions)

(def-applicator-for p/complex-conditional
  :complex-conditionals)

(def-applicator-for p/large-method
  :excess-long-functions)

(def-nested-applicator-for p/bumpy-road
  :bumps :bumps-by-severity)

(def-nested-applicator-for p/excess-function-arguments
  :fn-args :fns-with-many-args)

(def-nested-applicator-for p/deep-nested-complexity
  :nested :nested-complexity-of-interest)

(def-nested-applicator-for p/large-assertion-blocks
  :assertions :fns-with-large-assertion-blocks)

(def-nested-applicator-for p/duplicated-assertion-blocks
  :assertions :fns-with-duplicated-assertions)

;; No name filtering here: any directive carrying this rule resets the constructor maximum for the
;; whole segment, whichever function it names.
(defmethod apply-directive p/ctor-over-injection
  [{:keys [fn-args] :as code-properties} _rule->fns _code-health-rule]
  (assoc code-properties
         :fn-args
         (assoc fn-args
                :max-ctor-args 0
                :max-ctor-arg-name "<unknown>")))

(defn- directive-for-code-duplication [code-properties fns-to-ignore]
  ;; E.g. 10 functions with 3 clones, one of them waived: n-clones becomes 2 and clone-ratio 2/10,
  ;; which Clojure keeps as the ratio 1/5.
  (let [clones-removed (drop-matching-fns code-properties fns-to-ignore :fns-with-duplicated-code)
        remaining-clones (:fns-with-duplicated-code clones-removed)
        total-functions (:n-functions code-properties)]
    (-> clones-removed
        (assoc :n-clones (count remaining-clones))
        ; default to 1 when the number of functions is missing
        (assoc :clone-ratio (/ (count remaining-clones) (or total-functions 1))))))

;; All three duplication rules share the same recount, each with the function set waived for its
;; own rule.
(defmethod apply-directive p/code-duplication
  [code-properties rule->fns code-health-rule]
  (let [fns-to-ignore (get rule->fns code-health-rule)]
    (directive-for-code-duplication code-properties fns-to-ignore)))

(defmethod apply-directive p/high-degree-of-code-duplication
  [code-properties rule->fns code-health-rule]
  (let [fns-to-ignore (get rule->fns code-health-rule)]
    (directive-for-code-duplication code-properties fns-to-ignore)))

(defmethod apply-directive p/duplicated-function-blocks
  [code-properties rule->fns code-health-rule]
  (let [fns-to-ignore (get rule->fns code-health-rule)]
    (directive-for-code-duplication code-properties fns-to-ignore)))

(defn- brain-method->derived-rules-fns
  "A brain method is a combination of other code smells.
   Expand the rule here."
  [rule-fns]
  ;; brain-method's waived set is copied to each derived rule; when no directive names
  ;; brain-method, every entry is nil and nothing is dropped.
  (let [brain-methods (get rule-fns p/brain-method)
        derived-rules [p/complex-method
                       p/large-method
                       p/excess-function-arguments
                       p/deep-nested-complexity]
        new-entries (map (fn [derived-rule] [derived-rule brain-methods]) derived-rules)]
    (into {} new-entries)))

(defmethod apply-directive p/brain-method
  [code-properties rule->fns _code-health-rule]
  ;; The local map holds only the four derived rules, so the nested calls see brain-method's names,
  ;; not those waived for the derived rules directly.
  (let [local-rule->fns (brain-method->derived-rules-fns rule->fns)]
    (-> code-properties
        (apply-directive local-rule->fns p/complex-method)
        (apply-directive local-rule->fns p/large-method)
        (apply-directive local-rule->fns p/excess-function-arguments)
        (apply-directive local-rule->fns p/deep-nested-complexity))))

(defn- update-nested-max [rules {:keys [nested] :as code-properties}]
  ;; rules is the set built by all-rules-in, used here as a predicate.
  (if (or (rules p/deep-nested-complexity)
          (rules p/brain-method))
    ;; Recomputes the nested result from the functions of interest still left after filtering,
    ;; replacing the old :nested map.
    (let [updated-result (nested-results/persist-max-nested-in
                           (:nested-complexity-of-interest nested)
                           nested)]
      (assoc code-properties :nested updated-result))
    code-properties))

(defn- update-cc-max [rules {:keys [complex-functions] :as code-properties}]
  (if (or (rules p/complex-method)
          (rules p/brain-method))
    ;; Takes the first remaining complex function as the new maximum; when all were dropped, cc-max
    ;; falls back to 0 with a placeholder name.
    (let [{:keys [name cc]} (or (first complex-functions)
                                {:name "<unknown>" :cc 0})]
      (-> code-properties
          (assoc :cc-max cc)
          (assoc :cc-max-name name)))
    code-properties))

(defn- update-derived-properties
  "Some code health properties exist on a legacy format too.
   Make sure those properties are updated too (and consider to
   remove them soon)."
  [rules code-properties]
  ;; Runs after the reduce, so the maxima reflect the filtered collections.
  (->> code-properties
       (update-nested-max rules)
       (update-cc-max rules)))

(defn- all-rules-in [ds]
  ;; E.g. [{:name "f" :rules [a b]} {:name "g" :rules [b]}] gives #{a b}; duplicates collapse so
  ;; each rule is applied once.
  (->> ds
       (map :rules)
       (mapcat identity)
       (into #{})))

(defn- rules->fn-predicate [[rule fns-for-rule]]
  ;; Receives one [rule entries] pair from the group-by below.
  (let [fns (->> fns-for-rule
                 (map :f)
                 ; A set, so that it can be used as a predicate on function names.
                 (into #{}))]
    [rule fns]))

(defn directives->rule->fn-predicate
  "Build a map where you can query a rule to
   see if it applies to a specific function."
  [directives]
  (->> directives
       ;; The example above yields {a #{"f"}, b #{"f" "g"}}.
       (map (fn [{:keys [name rules]}]
              (map (fn [rule]
                     {:rule rule
                      :f name}) rules)))
       (mapcat identity)
       (group-by :rule)
       (map rules->fn-predicate)
       (into {})))

;; An absent flag is nil, so directives are enabled by default.
(defn- directives-enabled-in? [{:keys [disable-code-health-custom-rules] :as _project}]
  (not disable-code-health-custom-rules))

(defn- apply-directives-on-segment
  "We need to apply the directives to both the app- as well as 
   the test-code. They have the same structure and the process is 
   identical, but potentially different properties and directives."
  [{:keys [directives] :as code-properties-segment}]
  (let [rule->fns (directives->rule->fn-predicate directives)
        rules (all-rules-in directives)]
    (->> rules
         ;; Each rule is applied once, in the set's iteration order, on the result of the previous
         ;; one.
         (reduce (fn [acc directive]
                   (apply-directive acc rule->fns directive))
                 code-properties-segment)
         (update-derived-properties rules))))

(defn apply-directives-to
  "Applying a directive means that we remove the idenfied issues from
   the code properties used for scoring code health."
  [project {:keys [app-code test-code] :as code-properties}]
  ;; When disabled, both segments are returned untouched.
  (if-not (directives-enabled-in? project)
    code-properties
    (-> code-properties
        (assoc :app-code (apply-directives-on-segment app-code))
        (assoc :test-code (apply-directives-on-segment test-code)))))
