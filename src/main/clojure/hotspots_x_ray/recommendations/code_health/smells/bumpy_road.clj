;; Detects the bumpy road code smell. For each parsed function, it splits the flat nesting-shape
;; sequence into blocks of step-by-step increasing depth, and keeps only blocks with two or more
;; measurements that reach a minimum depth. It then counts those blocks and sums their loc.
;; Functions with at least two such bumps are sorted worst first and bucketed by bump count into
;; small, large and severe ranges, using thresholds merged with defaults. penalties-for turns those
;; bucket counts into a capped, summed code health penalty, reading the summary map from its :bumps
;; key.
(ns hotspots-x-ray.recommendations.code-health.smells.bumpy-road)

;; ------------------ bumpiness calculation --------------------

(defn- make-depth-lookahead-for
  [vs]
  ;; To compare the nesting levels of the current expression with the previous one,
  ;; we add an initial value [level 0] that shifts each nesting-element's depth one 
  ;; step to the right. (like an array head 0 tail n-1.)
  (into [0] 
        ;; Example: depths [1 2 3] give [0 1 2 3]. When this is zipped with the three inputs, the
        ;; trailing 3 is dropped because map stops at the shorter sequence.
        (map :depth vs)))

(defn- nesting-depth-exists?
  [{:keys [depth loc]}]
  ;; Entries with a nil or false :depth or :loc are filtered out before block detection, so
  ;; max-value-of never sees nil.
  (and depth loc))

;; Returns the largest value of the given field in a collection of measurements.
(defn- max-value-of
  [field vs]
  (->> vs
       (map field)
       ;; apply max throws on an empty sequence, but add-when-bump only calls this for blocks of
       ;; two or more.
       (apply max)))

;; A bump is a consecutive stream of measurements within a logical block.
;; Blocks of more than one measurement are summarized and added to the collection of bumps.
(defn- add-when-bump
  [bumps next-block]
  (let [block-size (count next-block)]
     ;; We can detect bumps of more than 1 in length. Single spikes are different from bumps.
    (if (> block-size 1)
      ;; In the context of large functions we are mostly interested in how much code that is affected, 
      ;; not the actual positions of where code shifts. For Hotspot X-Ray purposes, a bump is 
      ;; represented as its maximum depth and how much code that resides on this level.
      (let [summarized-bump {:depth (max-value-of :depth next-block) 
                             :loc   (max-value-of :loc next-block)}]
        (into bumps [summarized-bump]))
      ;; A single expression that's on a different depth than its neighbours is not considered a 'bump'.
      ;; (And should most likely not be extracted as a function of its own.)
      bumps)))

;; Adds a :prev-value tag that we use when comparing pairs.
(defn- add-history-for-comparison-to
  [vs]
  (map #(assoc %1 :prev-value %2)
       vs
       (make-depth-lookahead-for vs)))

;; True if this is the first measurement of a block (prev-value 0),
;; or the current depth is exactly one more than the previous depth.
(defn- part-of-logical-block? 
  [{:keys [depth prev-value]}]
  (or (= 0 prev-value)
      ;; A measurement whose predecessor sits at depth 0 also passes, so returning to depth 0 does
      ;; not end a block. A drop to any other depth, a repeated depth or a jump of two or more does
      ;; end it.
      (= (+ prev-value 1) depth)))  ;; incremental bump

;; A bump is a consecutive stream of increasing nesting levels.
;; Returns the bumps as a vector in [{:depth :loc} ..] format.
(defn- complexity-bumps-in
  [vs]
  (loop [depths  (->> vs ;; only focus on language elements that contains nesting information
                     (filter nesting-depth-exists?)
                     add-history-for-comparison-to)  ;; the nesting-level tree as a flat sequence of level values
         bumps   []]  ;; collect the bumps we find for future refactoring recommendations
     ;; Example: depths 1 2 3 1 2 split into 1 2 3 and then 1 2. The remainder is re-tagged, so its
     ;; first element gets prev-value 0 and always starts the next block, which keeps the loop
     ;; advancing.
     (let [[next-block remaining-blocks] (split-with part-of-logical-block? depths) ;; 'take-while' that also partitions the collection
           updated-bumps    (add-when-bump bumps next-block)]
       ;; next-block can only be empty when depths is empty, because the first element of every
       ;; pass has prev-value 0.
       (if (or (-> remaining-blocks empty?)
               (-> next-block empty?))
         updated-bumps
         (recur (add-history-for-comparison-to remaining-blocks) 
                updated-bumps)))))

;; Disregard shallow nesting levels because that code is typically not complex enough to split out to its own function.
(defn- bumps-of-interest
  [{:keys [min-bump-nesting-level-of-interest] :as _options} bumps]
  ;; Keeps bumps whose depth is at least the threshold. With the default of 2, a block summarized
  ;; at depth 1 is dropped.
  (remove (comp (partial > min-bump-nesting-level-of-interest) :depth) 
          bumps))

(defn- detect-bumps
  [options {:keys [nesting-shape]
                  :as _v}]
  (let [bumps    (->> nesting-shape
                      complexity-bumps-in
                      (bumps-of-interest options))
        n-bumps  (count bumps)
        bump-locs (->> bumps 
                       (map :loc) 
                       ;; reduce + over no bumps yields 0, so a function without bumps gets {:bumps
                       ;; 0 :bump-locs 0}.
                       (reduce +))]
    {:bumps      n-bumps
     :bump-locs  bump-locs}))

(defn- bump-within [min-threshold max-threshold {:keys [bumps]}]
  (and (<= min-threshold bumps)
       ;; The lower bound is inclusive and the upper exclusive, and a nil max-threshold means no
       ;; upper bound. With the defaults, small is 2 to 4 bumps, large 5 to 9 and severe 10 or
       ;; more.
       (if max-threshold (< bumps max-threshold)
                         true)))

(defn- summarize-bumps-matching
  [min-threshold max-threshold bumps]
  (->> bumps 
       (filter (partial bump-within min-threshold max-threshold))
       (count)))

(defn- bumps-by-severity
  [bumps]
  ;; present the worst bumps first, enables the use case to look at the most complex areas or easy pickings
  (sort-by :bumps > bumps))

(defn- worst-bump-in
  [sorted-bumps]
  (first sorted-bumps))

;; -------------- holistic summaries ----------------

(def no-bumps {})

;; Caller thresholds override these key by key in detect-bumpy-roads-in.
(def default-configuration
  {:n-bumps-min-thresholds            2
   :n-bumps-large-threshold           5
   :n-bumps-severe-threshold         10
   :min-bump-nesting-level-of-interest 2})

(defn- summarized-bump-statistics
  "Let the code health score be based on the number of bumps in each category.
   Also include the worst offenders, which can be used for specific refactoring recommendations."
  [options bumps]
  ;; An empty seq means no function passed the bump filter, which yields the empty no-bumps map
  ;; that has-bumps? treats as no smell.
  (if (seq bumps)
    (let [by-severity (bumps-by-severity bumps)]
      {:fns-with-small-bumps  (summarize-bumps-matching (:n-bumps-min-thresholds options)
                                                        (:n-bumps-large-threshold options) 
                                                        bumps)
       :fns-with-large-bumps  (summarize-bumps-matching (:n-bumps-large-threshold options)
                                                         (:n-bumps-severe-threshold options) 
                                                         bumps)
       :fns-with-severe-bumps (summarize-bumps-matching (:n-bumps-severe-threshold options)
                                                        nil 
                                                        bumps)
       :worst-bump            (worst-bump-in by-severity)
       :bumps-by-severity     (vec by-severity)})
    no-bumps))

;; Given parsed functions, detect the bumps (bumpy road code smells) in each of them.
;; Summarize the bumps into holistic metrics and return.
(defn detect-bumpy-roads-in
  [code-health-thresholds parsed-functions]
  (let [safe-options (merge default-configuration code-health-thresholds)] ;; fill in missing values with defaults
    (->> parsed-functions
         (mapv (fn [{:keys [start-line end-line] :as v}] 
                  (-> (detect-bumps safe-options v)
                      (assoc :name (:name v))
                      (assoc :start-line start-line)
                      (assoc :end-line end-line))))
         ;; The filter runs after mapv, so every function is analyzed first. The result is lazy,
         ;; and summarized-bump-statistics tests it with seq.
         (filter (comp (partial < 1) :bumps)) ;; only keep functions with bumpy road code smells (more than one bump)
         (summarized-bump-statistics safe-options))))

;; ----------------- Healthy factor ----------------

(defn has-bumps?
  [_ths {:keys [worst-bump] :as _bumps}]
  ;; Only :worst-bump is checked; it is present exactly when at least one function qualified.
  (some? worst-bump))

;; ----------------- Code health code smell impact definitions -------------------

(def penalty-for-small-bumps {:penalty 0.5 :max-penalty 4})
(def penalty-for-large-bumps {:penalty 2.0 :max-penalty 9})
(def penalty-for-severe-bumps {:penalty 3.5 :max-penalty 15})

(defn- penalize 
  [field bumps {:keys [penalty max-penalty]}]
  (let [b (get bumps field 0)]
    (->> (* b penalty)
         ;; Example: 10 functions with small bumps give 10 × 0.5 = 5.0, capped at 4. A missing
         ;; field counts as 0.
         (min max-penalty))))

;; Given metrics for the bumpy road code smell generated by a specific project's thresholds, 
;; come up with a penalty score to represent how much the code health decreases.
;; 0 = no penalty
(defn penalties-for 
  [ths {:keys [bumps]}]
  ;; The total is the sum of the three capped terms, so it is at most 4 + 9 + 15 = 28.
  (if (has-bumps? ths bumps)
    (reduce (fn [acc {:keys [field config]}]
              (+ acc (penalize field bumps config)))
            0
            [{:field :fns-with-small-bumps  :config penalty-for-small-bumps}
             {:field :fns-with-large-bumps  :config penalty-for-large-bumps}
             {:field :fns-with-severe-bumps :config penalty-for-severe-bumps}])
    0))
