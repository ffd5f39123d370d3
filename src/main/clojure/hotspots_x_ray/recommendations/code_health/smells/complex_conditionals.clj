;; Filters each function's complex conditionals down to those with enough branches, shifts their
;; function-relative line numbers to file lines, and returns them per function under
;; :complex-conditionals. Functions left with no qualifying conditionals are dropped from the
;; result.
(ns hotspots-x-ray.recommendations.code-health.smells.complex-conditionals)

(defn- absolute-line-from [fn-start-line absolute-line-numbers? line]
  (if absolute-line-numbers?
    line
    (max
     (+ line fn-start-line -1)
     fn-start-line)))

(defn- complex-conditional-relative-line->absolute-line
  "When parsing complex conditionals, we operate at the function
   level. Hence, all line numbers are relative to the function start.
   Here we turn them into absoute line numbers based on the function start-line."
  [fn-with-conditionals complex-conditionals]
  (let [fn-start-line   (:start-line fn-with-conditionals)
        ->absolute-line (partial absolute-line-from fn-start-line)]
    ;; A conditional already flagged with absolute line numbers keeps its lines unchanged, and the
    ;; flag is removed from the output.
    (mapv (fn [{:keys [start-line end-line absolute-line-numbers] :as conditional}]
            (-> conditional
                (assoc :start-line (->absolute-line absolute-line-numbers start-line))
                (assoc :end-line (->absolute-line absolute-line-numbers end-line))
                (dissoc :absolute-line-numbers)))
          complex-conditionals)))

(defn- ->fn->start-line [functions]
  (into {}
        (map (fn [{:keys [name start-line]}]
               [name start-line])
             functions)))

(defn- above-threshold? [minimum-branches {:keys [branches]}]
  ;; Inclusive, so with the default of 3, a conditional with exactly 3 branches is kept.
  (<= minimum-branches branches))

(defn relevant-complex-conditionals
  "The cut-off for when a conditional is considered complex
   is language specfic. E.g. a langauge like C has idiomatic
   expressions such as p && p->n which we don't want to punish."
  [{:keys [options]} nesting-results]
  (let [minimum-branches (get options :complex-conditional-max-branches-warning 3)
        cc               (->> nesting-results
                              (map (fn [{:keys [name complex-conditionals] :as fn-with-conditionals}]
                                     {:name    name
                                      :details (let [relevant-conditionals (filter (partial above-threshold? minimum-branches)
                                                                                   complex-conditionals)]
                                                 (complex-conditional-relative-line->absolute-line fn-with-conditionals
                                                                                                   relevant-conditionals))}))
                              ;; Functions whose conditionals all fell under the threshold yield
                              ;; empty details and are left out.
                              (remove (comp empty? :details)))]
    {:complex-conditionals (vec cc)}))
