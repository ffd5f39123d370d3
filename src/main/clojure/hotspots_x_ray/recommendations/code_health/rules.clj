;; Decides which code-health issues a file's statistics trigger and how heavily each one is
;; penalised. Predicates take a threshold map `ths` and a stats map and return truthy when a limit
;; is crossed; a nil stat usually yields nil rather than an error. Several predicates exclude each
;; other through `when-not`, so only the most specific finding in a family is reported (clone count
;; over clone ratio, function nesting over global nesting, gigantic over really large over large
;; files). Penalty functions use their stats without nil checks, so call them only after the
;; matching predicate has returned true.
(ns hotspots-x-ray.recommendations.code-health.rules
  (:require [clojure.math.numeric-tower :as math]
            [hotspots-x-ray.recommendations.test-smells.assertion-groups :as assertion-smells]
            [hotspots-x-ray.recommendations.test-smells.queries :as test-code-queries]
            [hotspots-x-ray.recommendations.code-health.size-detectors :as size-detectors]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.cohesion :as cohesion]))

;; The comparison is strict: a file exactly at the minimum gets no cohesion calculation.
(defn large-enough-for-cohesion-calculations? [ths active-code-size]
  (> active-code-size (:minimum-loc-for-cohesion-calculation ths)))

(defn should-calculate-cohesion? [ths active-code-size file-path]
  (and (cohesion/supports-file-type? file-path)
       (large-enough-for-cohesion-calculations? ths active-code-size)))

(defn bumpy-road? [ths {:keys [bumps]}]
  (bumpy-road/has-bumps? ths bumps))

(defn penalties-for-bumpy-roads [ths stats]
  (bumpy-road/penalties-for ths stats))

;; A missing clone count returns nil, which counts as false.
(defn some-code-clones? [ths {:keys [n-clones]}]
  (and n-clones (> n-clones (:n-clones ths))))

;; Reports the duplication ratio only when the clone count is not already flagged and the file has
;; enough functions, so one file never gets both findings.
(defn high-degree-of-duplication? [ths {:keys [clone-ratio] :as stats}]
  (when-not (some-code-clones? ths stats)
    (when-not (size-detectors/few-functions? ths stats)
      (and clone-ratio
           (> clone-ratio (:clone-ratio ths))))))

;; Test code weighs clones more lightly, e.g. 7 clones in test code round 7/3 to 2, while 20 clones
;; in app code give 10, capped at 7. Any other segment has no `case` branch and raises an error.
(defn penalties-for-code-clones [segment {:keys [n-clones]}]
  (case segment
    :test-code (min (math/round (/ n-clones 3)) 5)
    :app-code (min (math/round (/ n-clones 2)) 7)))

(defn nested-logic?
  [{:keys [nested-complexity-of-interest] :as _ths} {:keys [nested]}]
  ;; The threshold is inclusive: a depth equal to it already counts.
  (and (:max-nested-complexity-depth nested)
       (<= nested-complexity-of-interest (:max-nested-complexity-depth nested))))

(defn- safe-nesting-depth-extraction
  "We changed the data structure to include the names of the functions. Old results
   won't have that structure but instead just contain the nesting depth."
  [{:keys [contains-named-nested-functions
           nested-complexity-of-interest]}]
  ;; Flagged results hold maps with `:nested-complexity`; older ones hold plain depth numbers, and
  ;; both shapes come out as a sequence of depths.
  (if contains-named-nested-functions
    (map :nested-complexity nested-complexity-of-interest)
    nested-complexity-of-interest))

(defn nested-logic-penalties-for [{:keys [nested-complexity-of-interest] :as _ths} {:keys [nested] :as _stats}]
  ;; Each depth counts its excess over the threshold, but at least 1, and the sum is at least 2.
  ;; With threshold 4 and depths 5 and 7 the excesses are 1 and 3, giving 4; an empty list gives 2.
  (let [relevant-depths (map #(max 1 (- % nested-complexity-of-interest)) (safe-nesting-depth-extraction nested))]
    (max 2 (reduce + relevant-depths))))

(defn deep-global-nested-logic? [{:keys [nested-complexity-of-interest] :as ths} {:keys [nested] :as stats}]
  ;; Global nesting is only checked when no function reaches the nesting threshold.
  (when-not (nested-logic? ths stats)
    (let [max-nested-in-global-scope (:max-nested-in-global-scope nested)]
      (and max-nested-in-global-scope
           (<= nested-complexity-of-interest max-nested-in-global-scope)))))

(defn deep-global-nesteing-penalties-for [{:keys [nested] :as _stats}]
  ;; Expects a numeric global depth; the penalty is never below 2.
  (max 2 (:max-nested-in-global-scope nested)))

(defn many-conditionals? [ths {:keys [cc-mean] :as props}]
  (and (not (size-detectors/few-functions? ths props))
       cc-mean
       (> cc-mean (:cc-mean ths))))

;; Penalises the relative excess over the threshold, e.g. mean 15 against 3 gives (15-3)/3 = 4, and
;; mean 5 gives round(2/3) = 1, which is raised to 2.
(defn many-conditionals-penalties-for [ths {:keys [cc-mean] :as _props}]
  (max (math/round (/ (- cc-mean (:cc-mean ths))
                      (:cc-mean ths)))
       2))

(defn more-than-one-function? [_ths {:keys [n-functions]}]
  (< 1 n-functions))

(defn many-global-conditionals? [ths {:keys [main-body-cc] :as props}]
  ;; Top-level conditionals are only checked when the function-level average has not already been
  ;; flagged.
  (when-not (many-conditionals? ths props)
    (and main-body-cc
         (> main-body-cc (:main-body-cc ths)))))

(defn many-global-conditionals-penalties-for [{:keys [main-body-cc] :as _props}]
  ;; A main body complexity of 42 gives round(4.2) = 4, minus 1, so 3.
  (dec
   (math/round (/ main-body-cc 10))))

(defn large-functions-in-general? [ths {:keys [median-fn-loc] :as stats}]
  (and (not (size-detectors/few-functions? ths stats))
       median-fn-loc
       (> median-fn-loc (:median-fn-loc ths))))

(defn missing-fn-arg-abstraction? [ths {:keys [fn-args] :as stats}]
  (when fn-args
    ;; A missing mean counts as 0.0, which never exceeds a positive threshold.
    (let [mean-args (get fn-args :mean-args 0.0)]
      (and
       (not (size-detectors/few-functions? ths stats))
       (> mean-args (:mean-fn-args ths))))))

(defn many-primitives? [ths n-primitives]
  (< (:many-primitives ths) n-primitives))

(defn primitive-args-ratio-from [{:keys [n-args n-primitives]
                                  :or {n-args 1 n-primitives 0}}]
  (/ n-primitives (max 1.0 n-args)))

(defn primitive-obsession? [ths {:keys [fn-args] :as stats}]
  (when fn-args
    (let [n-primitives (get fn-args :n-primitives 0)
          ratio (primitive-args-ratio-from fn-args)]
      (and
       (not (size-detectors/few-functions? ths stats))
       (many-primitives? ths n-primitives)
       ;; All three conditions must hold: enough functions, a primitive count above the limit and a
       ;; primitive ratio above the limit.
       (> ratio (:primive-fn-args-ratio ths))))))

(defn any-excess-arguments? [_ths {:keys [fn-args] :as _stats}]
  (when fn-args
    ;; Returns the non-empty sequence of offending functions, or nil.
    (seq (:fns-with-many-args fn-args))))

(defn constructor-over-injection?
  [ths {:keys [fn-args] :as _stats}]
  (when fn-args
    ;; A missing constructor argument count counts as 0.
    (> (get fn-args :max-ctor-args 0) (:max-ctor-args ths))))

(defn string-arguments-ratio-in [{:keys [fn-args] :as _stats}]
  (if fn-args
    (let [n-args (get fn-args :n-args 1)
          n-string-args (get fn-args :n-string-args 0)]
      ;; Arguments missing from the stats count as 1 and string arguments as 0, so the ratio falls
      ;; back to 0.0.
      (/ n-string-args (max 1.0 n-args)))
    0.0))

(defn string-heavy-arguments? [ths {:keys [fn-args] :as stats}]
  (when fn-args
    (let [n-args (get fn-args :n-args 1)
          ratio (string-arguments-ratio-in stats)]
      (and
       (not (size-detectors/few-functions? ths stats))
       ;; Files with too few arguments are skipped, because a small count makes the ratio swing
       ;; widely.
       (not (size-detectors/few-arguments? ths n-args))
       (> ratio (:string-fn-args-ratio ths))))))

(def penalties-for-large-file 2)
(def penalties-for-really-large-file 4)

(defn gigantic-file? [{:keys [gigantic-file-loc] :as _ths} {:keys [active-code-size] :as _stats}]
  (and active-code-size
       (> active-code-size gigantic-file-loc)))

;; Only one size tier is true at a time: a gigantic file is not also really large or large.
(defn really-large-file? [{:keys [really-large-file-loc] :as ths} {:keys [active-code-size] :as stats}]
  (when-not (gigantic-file? ths stats)
    (and active-code-size
         (> active-code-size really-large-file-loc))))

(defn large-file? [{:keys [large-file-loc] :as ths} {:keys [active-code-size] :as stats}]
  (when-not (or (really-large-file? ths stats)
                (gigantic-file? ths stats))
    (and active-code-size
         (> active-code-size large-file-loc))))

(defn file-growing-too-large?
  "Used in the context of brain classes; if we don't find any more severe issues, then
   we at least tell the user that there are too many lines of code here."
  [{:keys [large-file-loc] :as _ths} {:keys [active-code-size] :as _stats}]
  ;; Unlike `large-file?`, this check is not excluded by the larger tiers, so it also holds for
  ;; really large and gigantic files.
  (and active-code-size
       (> active-code-size large-file-loc)))

(defn penalties-for-exceeds-code-size [threshold {:keys [active-code-size]}]
  ;; Each 1000 lines over the threshold add one point, at least 2, plus the fixed 4 for a really
  ;; large file, e.g. threshold 1000 and 4800 lines give round(3.8) = 4, plus 4, so 8; the minimum
  ;; is 6.
  (+
   (max
    (math/round (/ (- active-code-size threshold) 1000))
    2)
   penalties-for-really-large-file))

(defn lines-of-data-declarations-in [{:keys [lines-in-file
                                             active-code-size] :as _stats}]
  ;; Lines that are not active code count as data declarations; without a total line count the
  ;; result is 0.
  (if (some? lines-in-file)
    (- lines-in-file active-code-size)
    0))

(defn module-without-any-code? [{:keys [active-code-size] :as _stats}]
  (= 0 active-code-size))

(defn excess-data-declarations?
  "Some hotspots might contain excess amounts of data declarations.
   Typical examples include large enumerations or string constants. These files could probably benefit
   from being split into named segments for each category of constants (e.g. LoginResources.cs, WorkflowResources.cs),
   but we might have some nastier issues that we catch with this biomarker: in Visual Basic, code may contain
   declarations inserted as XML. The Roslyn codebase makes excess use of this, and we want to report it."
  [{:keys [large-data-declarations-delta-loc
           enable-large-data-declarations]} stats]
  ;; When the feature is disabled this returns nil, so the finding never triggers.
  (if enable-large-data-declarations
    (let [delta (lines-of-data-declarations-in stats)]
      (> delta large-data-declarations-delta-loc))
    nil))

(defn- too-many-functions? [ths {:keys [n-functions] :as _details}]
  (and n-functions
       (> n-functions (:many-functions ths))))

(defn many-functions-in-large-module? [ths details]
  ;; Uses the size check that ignores tiers, so any file above the large threshold with too many
  ;; functions qualifies.
  (and (file-growing-too-large? ths details)
       (too-many-functions? ths details)))

(defn low-cohesion? [{:keys [lcom4-low-cohesion]} {:keys [cohesion] :as _details}]
  ;; The threshold is inclusive.
  (and cohesion (>= cohesion lcom4-low-cohesion)))

(defn penalties-for-low-cohesion [{:keys [cohesion] :as _details}]
  ;; The penalty rises in steps, e.g. cohesion 2 gives 2, 5 gives 4, 12 gives 5 and 20 gives 7.
  (cond
    (< cohesion 3) 2
    (< cohesion 10) 4
    (< cohesion 15) 5
    :else 7))
