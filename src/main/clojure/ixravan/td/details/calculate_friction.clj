;; Scores technical-debt friction by pairing each file's valid Code Health score with its revision
;; count from the hotspot table, which combine-to-ch-score+revs builds once for every path.
;; friction-by-file gives each file a 0–1 friction, made of a revision-weighted impact share plus a
;; small hotspot-driven leading part. td-friction-is-hotspots*code-health gives a project-level
;; friction, adding 10 minus the hotspot Code Health to a revision-weighted tail. The project-level
;; friction first checks that there are enough distinct revision counts, and then that the tail and
;; hotspot score are usable. It returns {:value n} or {:missing-value reason}.
(ns ixravan.td.details.calculate-friction
  (:require [ixravan.code-health.queries :as q]
            [ixravan.biomarkers.candidate-selection :as candidates]
            [ixravan.util.weighted-average :as wa]
            [taoensso.timbre :as log]))

(def ^:private valid-code-health-score? (comp q/valid-score? :code-health))

(defn ->score+revs
  [file-name->hotspotness
   {:keys [file-name] :as ch-sample}]
  ;; Files absent from the hotspot table get 0 revisions, so they stay in the result but add no
  ;; weight or impact.
  (assoc ch-sample :revisions (get file-name->hotspotness file-name 0)))

(defn- sum-file-revisions
  [spots]
  (reduce + (map :revisions spots)))

(defn- combine-to-ch-score+revs
  "Combine the file-level CH scores with their respective 
   revisions from the hotspot analysis. This combo is the 
   basis for the friction calculation."
  [hotspots-table full-code-health-values]
  ;; Hotspot rows are keyed by :module, and with duplicate modules the later row wins. Samples with
  ;; an invalid score are dropped before pairing.
  (let [file-name->hotspotness (into {} (map (fn [{:keys [module revisions]}] [module revisions]) hotspots-table))]
    (map
     (partial ->score+revs file-name->hotspotness)
     (filter valid-code-health-score? full-code-health-values))))

(defn- file-friction-for
  [{:keys [code-health revisions] :as _ch-score+revs}]
  ;; One term of the weighted sum: for example, Code Health 8 with 30 revisions gives 240.
  (* code-health revisions))

(defn- leading-friction-based-on-hotspot-health
  "The leading initial friction depends on the hotspot code health. The rationale
   is that we never want the long tail to potentially dominate a low hotspot health. So,
   the inital friction is (- 10.0 Hotspot_CH)."
  [{:keys [hotspots-ch-at-this-point-in-time] :as _analysis-results}]
  ;; For example, a hotspot Code Health of 7.5 gives 2.5, and a perfect 10 gives 0.
  (- 10.0 hotspots-ch-at-this-point-in-time))

(defn- maximum-file-revisions-from
  "Needed when normalizing the friciton."
  [ch-score+revs]
  ;; distinct, sort, reverse, first picks the largest revision count. For an empty or nil input,
  ;; or when no file has revisions, first yields nil and the fallback is 1.
  (or (some->> ch-score+revs (map :revisions) (filter pos?) distinct sort reverse first) 1))

(defn- ->file->leading-friction
  "Hotspots contribute an extra 'leading friction'. This function returns another
     function, which given a file, returns its absolute contribution to 
     the leading friction. Add this contribution to the files relative friction to 
     get an accurate representation of file-level friction."
  [ch-score+revs
   {:keys [hotspots] :as analysis-results}]
  ;; Only top hotspots with a paired score and a known :loc feed the weighted average, and each is
  ;; looked up by module name.
  (let [top-hotspots (candidates/hotspots-from hotspots)
        file-name->ch-score (into {} (map (juxt :file-name :code-health)
                                          ch-score+revs))
        file-name->loc (into {} (map (juxt :file-name :loc)
                                     ch-score+revs))
        spots->relative-wa (wa/by-negative-contributions
                            (remove (comp nil? :loc)
                                    (map (fn [{:keys [module]}]
                                           {:file-name module
                                            :score     (get file-name->ch-score module)
                                            :loc       (get file-name->loc module)})
                                         (filter (comp file-name->ch-score :module) top-hotspots))))
        leading-friction (leading-friction-based-on-hotspot-health analysis-results)
        scaled-leading-friction (* (/ leading-friction 9.0) 0.09)
        file->relative-was (into {} (map (juxt :file-name :negative-contribution) spots->relative-wa))]
    ;; leading-friction/9 times 0.09 caps the scale at 0.09: hotspot Code Health 1.0 gives 9/9*0.09
    ;; = 0.09. Files not in the weighted average get 0.0.
    (fn [file-name]
      (let [relative-contrib (get file->relative-was file-name 0.0)]
        (* scaled-leading-friction relative-contrib)))))

(defn friction-by-file
  "Calculate a seq of each file assinged a normalized friction value.
   This data is the basis for visualizations like our system map."
  [{:keys [full-code-health-values hotspots]
    :as analysis-results}]
  ;; The worst impact is the busiest file at Code Health 1, with 9 points of distance from 10.
  ;; Impacts are scaled into the 0.91 left after reserving 0.09 for leading friction.
  (let [ch-score+revs (combine-to-ch-score+revs hotspots full-code-health-values)
        maximum-relative-impact (* (maximum-file-revisions-from ch-score+revs) (- 10.0 1.0))
        maximum-leading-friction 0.09
        file->leading-friction (->file->leading-friction ch-score+revs analysis-results)]
    (map
     (fn [{:keys [file-name revisions code-health] :as a-scored-file}]
       ;; For example, with 50 as the largest revision count, a 50-revision file at Code Health 1.0
       ;; has impact 450 and scales to 0.91. At Code Health 5.5 it has impact 225 and scales to
       ;; 0.455.
       (let [file-impact (* revisions (- 10.0 code-health))
             scaled-file-impact (* (- 1.0 maximum-leading-friction)
                                   (/ file-impact maximum-relative-impact))
             total-file-friction (+ scaled-file-impact
                                    (file->leading-friction file-name))]
         (log/trace "Leading friction for " file-name " => " (file->leading-friction file-name)
                    ", relative friction = " scaled-file-impact)
         (assoc a-scored-file :friction total-file-friction)))
     ch-score+revs)))

;; Worked case: Code Health 8 with 30 revisions plus Code Health 4 with 10 revisions gives 280/40 =
;; 7.0, so the result is 100 - 70 = 30.0.
(defn tail-friction-from-code-health-by-hotspotness
  "Calculate a weighted average `avg = sum(a * weight) / sum(weight)` where:
     a = code health
     weight = revisions of the file."
  [full-code-health-values hotspots-table]
  (let [ch-score+revs (combine-to-ch-score+revs hotspots-table full-code-health-values)
        sum-of-weights (sum-file-revisions ch-score+revs)]
    ;; A zero sum, meaning every paired file has 0 revisions or there are no valid scores, returns
    ;; a :missing-value map instead of a number.
    (if-not (pos-int? sum-of-weights)
      {:missing-value "No commits in files with valid Code Health: cannot calculate friction."}
      (let [weighted-sum (reduce + (map file-friction-for ch-score+revs))
            tail-friction (/ weighted-sum (max sum-of-weights 1)) ;; Div by zero precaution
            normalized-tail-friction (- 100.0 (* tail-friction 10.0))] ;; Maximum tail-friction is 10
        (log/debug "CH weighted by hotspotness: normalized-tail-friction: "
                   normalized-tail-friction ", via tail = " tail-friction
                   ",  valid-scores = " (count ch-score+revs)
                   ", sum-of-weights = " sum-of-weights
                   ", weighted-sum = " weighted-sum)
        {:value normalized-tail-friction}))))

(defn- hotspot-curve-steps
  [hotspots]
  ;; Counts distinct revision values only: revisions 12, 5, 5, 1 make 3 steps.
  (set (map :revisions hotspots)))

(defn- enough-commit-activity?
  "Since TD Friction is based on hotspot patterns, we need to ensure we have a powerlaw:ish distribution.
   We do this by checking the number of discrete steps on the hotspot curve: too few, and we bail out 
   on friction.
   (We need this,otherwise we might end up with ridiculous friction numbers for projects with 1 or 2 commits)."
  [hotspots
   {:keys [td-metrics-hotspotness-steps-for-friction] :as _commits-with-thresholds}]
  ;; The minimum number of steps comes from the thresholds map passed by the caller.
  (>= (count (hotspot-curve-steps hotspots))
      td-metrics-hotspotness-steps-for-friction))

(defn td-friction-is-hotspots*code-health
  "The TD Friction is a function of code health and hotspotness for each file, but
   with a leading initial friction that depends on the hotspot code health. The rationale
   is that we never want the long tail to potentially dominate a low hotspot health. So,
   the inital friction is (- 10.0 Hotspot_CH)"
  [{:keys [td-metrics-hotspotness-steps-for-friction]
    :as commits-with-thresholds}
   {:keys [sample-point full-code-health-values hotspots hotspots-ch-at-this-point-in-time]
    :as analysis-results}]
  ;; Commit activity is checked before any Code Health work, so a sparse history reports the step
  ;; count rather than a score problem.
  (if (enough-commit-activity? hotspots commits-with-thresholds)
    (let [possible-tail-friction (tail-friction-from-code-health-by-hotspotness full-code-health-values
                                                                                hotspots)]
      ;; Both the hotspot score and a numeric tail are needed, because the friction adds them.
      (if (and (q/valid-score? hotspots-ch-at-this-point-in-time)
               (number? (:value possible-tail-friction)))
        (let [leading-friction (leading-friction-based-on-hotspot-health analysis-results)
              tail-friction (:value possible-tail-friction)
              friction (+ leading-friction tail-friction)]
          (log/debug "TD Friction (" sample-point "): " friction
                     " via leading-friction: " leading-friction
                     ", tail-friction: " tail-friction)
          {:value friction})
        ;; A reason from the tail calculation takes precedence. Otherwise the message blames the
        ;; hotspot Code Health score.
        (let [{:keys [missing-value]} possible-tail-friction]
          (log/debug "Cannot calculate TD Friction (point = " sample-point "): tail friction = "
                     possible-tail-friction ", hotspots-ch-at-this-point-in-time = " hotspots-ch-at-this-point-in-time)
          {:missing-value (or missing-value
                              (str "The project must have a Hotspot Code Health score to calculate Friction. "
                                   "Code Health valid: " (q/valid-score? hotspots-ch-at-this-point-in-time)))})))
    {:missing-value (str "Not enought commit activity (" sample-point "): "
                         "To calculate friction, the project must have a mininum of "
                         td-metrics-hotspotness-steps-for-friction " discrete steps in the hotspot distribution. "
                         "You have " (count (hotspot-curve-steps hotspots)) " discrete steps.")}))
