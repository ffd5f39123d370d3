;; Turns per-function line counts into Code Health penalties and finds over-long functions. Parser
;; output enters through parsed->long-functions, which sorts by :lines and keeps functions at or
;; above god-function-loc. That stats map, read through :excess-long-functions, feeds the
;; embedded-block alert and penalty. Embedded code blocks are scored separately, so their lines are
;; subtracted from a function's LoC before length penalties. Both penalty kinds share one
;; sum-then-clamp calculation.
(ns hotspots-x-ray.recommendations.code-health.specific-scores.function-length-rules
  (:require [hotspots-x-ray.recommendations.code-health.specific-scores.penalty-ranges :as penalty-ranges]))

;;
;; Length based rules for our Code Health scores.
;;

(defn penalty-for
  "Calculates the penalty points for a given function as the fraction of
   the alert level LoC threshold.
   Note that the actual penaly could be lower as we put a ceiling on
   the accumulated LoC penalties"
  [alert-level-threshold loc-in-this-fn]
  ;; Worked example: threshold 100 and a 50-line function give 1/2 of high-loc-penalty, while 200
  ;; lines give twice it. Integer inputs keep an exact Clojure ratio, and a zero threshold makes
  ;; the division throw.
  (* (/ loc-in-this-fn alert-level-threshold)
     ;; at the threshold a function incurs the full high-loc-penalty,
     ;; half the threshold results in half of that penalty etc
     penalty-ranges/high-loc-penalty))

(defn- penalties-for-length
  "The common algorithm for Code Health penalties, shared between Large Method and
   Embedded Code Blocks."
  [{:keys [min-penalty
           max-penalty
           alert-level-threshold] :as _injected-thresholds}
   fns-loc]
  ;; The sum is floored first, then capped. An empty fns-loc sums to 0, so it still yields
  ;; min-penalty rather than zero.
  (min max-penalty ; apply a ceiling to avoid too many penalties from long functions
       (max min-penalty ; even short functions indicate this is a complex module
            (reduce +
                    (map (partial penalty-for alert-level-threshold)
                         fns-loc)))))

(defn god-function-loc-exists?
  "For handling our legacy format."
  [{:keys [god-function-loc]} {:keys [longest-fn-loc]}]
  ;; A missing longest-fn-loc short-circuits to nil instead of comparing nil. The comparison is
  ;; strict, so a function exactly at god-function-loc does not count here.
  (and longest-fn-loc
       (> longest-fn-loc god-function-loc)))

;;
;; Embedded Code
;;

(defn has-embedded-code?
  [{:keys [embedded-code] :as _parsed-fn}]
  ;; Returns a seq or nil, so callers use it only for truthiness.
  (seq embedded-code))

(defn- embedded-code-in
  "Not all languages support embedded templates. If we have the info, then
   pass it on to the code health analysis."
  [{:keys [embedded-code] :as parsed-fn}]
  (when (has-embedded-code? parsed-fn)
    {:embedded-code embedded-code}))

(defn- loc-for
  [{:keys [start-line
           end-line]}]
  (inc
   (- end-line
      start-line)))

(defn embedded-loc-for
  [{:keys [embedded-code] :as _fn}]
  (->> embedded-code
       (map loc-for)
       (reduce +)))

(defn- exceeds-embedded-code-threshold?
  [large-embedded-code-block-loc fn-loc]
  ;; A nil threshold turns the check off. Reaching the threshold exactly counts.
  (and large-embedded-code-block-loc
       (>= fn-loc large-embedded-code-block-loc)))

(defn large-emdedded-block?
  [{:keys [large-emdedded-code-block-warning-loc] :as _ths}
   {:keys [excess-long-functions] :as _stats}]
  ;; Only functions already selected as long are inspected. The result is true or nil.
  (->> excess-long-functions
       (map embedded-loc-for)
       (some (partial exceeds-embedded-code-threshold? large-emdedded-code-block-warning-loc))))

(defn penalties-for-embedded-blocks
  [{:keys [large-emdedded-code-block-alert-loc] :as _ths}
   {:keys [excess-long-functions] :as _stats}]
  ;; Each function is scored by its summed embedded lines, not by its own length.
  (penalties-for-length {:min-penalty penalty-ranges/min-penalty-for-embedded-code-block
                         :max-penalty penalty-ranges/max-penalty-for-embedded-code-block
                         :alert-level-threshold large-emdedded-code-block-alert-loc}
                        (map embedded-loc-for
                             excess-long-functions)))

;;
;; Long Function Alerts
;;

(defn- fn-loc-for
  "Calculates the LoC while taking embedded templates into account.
   Embedded templates shouldn't contribute to Loc but are handled in a
   separate code health detector."
  [{:keys [embedded-code
           loc] :as _fn}]
  (let [embedded-loc (->> embedded-code
                          (map loc-for)
                          (reduce +))]
    ;; The floor of 1 keeps the result positive. With loc 20 and 25 embedded lines, 20 - 25 = -5
    ;; becomes 1.
    (max 1
         (- loc
            embedded-loc))))

(defn penalties-for-long-functions
  [{:keys [dear-god-function-loc] :as _ths} fns]
  (penalties-for-length {:min-penalty penalty-ranges/min-penalty-for-long-and-complex-functions
                         :max-penalty penalty-ranges/max-loc-penalty
                         :alert-level-threshold dear-god-function-loc}
                        (map fn-loc-for
                             fns)))

(defn- loc-over-threshold-for-long-fn?
  [god-function-loc lines]
  (<= god-function-loc
      lines))

(defn long-functions-in
  "This is used in lots of queries and rules. Make sure the LoC is adjusted
   by taking potentially embedded code into account."
  [{:keys [god-function-loc] :as _ths}
   excess-long-functions]
  ;; The result is lazy and uses embedded-adjusted LoC, with an inclusive threshold.
  (filter (fn [f]
            (loc-over-threshold-for-long-fn? god-function-loc
                                             (fn-loc-for f)))
          excess-long-functions))

(defn- long-functions
  [{:keys [god-function-loc] :as _ths} named-fn-locs]
  (mapv (fn [{:keys [start-line
                     end-line] :as f}]
          ;; Parser entries carry :lines rather than :loc, so :lines is copied into :loc before
          ;; adjusting. The filter below tests raw :lines, so a listed function's :loc can fall
          ;; under the threshold.
          (merge
           {:name (:name f)
            :loc (fn-loc-for (assoc f :loc (:lines f)))
            :start-line start-line
            :end-line end-line}
           (embedded-code-in f)))
        (filter (fn [{:keys [lines]}]
                  (loc-over-threshold-for-long-fn? god-function-loc lines))
                named-fn-locs)))

(defn parsed->long-functions
  "Used to identify potential God methods. Invoked with the results from our parsers."
  [ths named-fn-locs]
  ;; With no functions, fixed placeholders stand in for the longest function's name and size.
  (if (empty? named-fn-locs)
    {:longest-fn-loc-name "<unknown>"
     :longest-fn-loc 0
     :excess-long-functions []}
    ;; Sorting by :lines descending puts the longest function first and orders the excess list
    ;; longest-first. Equal lengths keep their input order because sort-by is stable.
    (let [ordered (sort-by :lines > named-fn-locs)
          longest (first ordered)]
      (assoc
       {:longest-fn-loc (:lines longest)
        :longest-fn-loc-name (:name longest)}
       :excess-long-functions (long-functions ths ordered)))))
