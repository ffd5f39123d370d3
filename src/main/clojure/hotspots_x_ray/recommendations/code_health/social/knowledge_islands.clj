;; Flags social risks in a file by combining its code health score with a thresholds map and a map
;; of social metrics. The checks are complex code mostly written by former contributors, complex
;; code dominated by one developer, and a main developer who is still active. Two of them test only
;; the social metrics and ignore the score.
(ns hotspots-x-ray.recommendations.code-health.social.knowledge-islands)

(def bad-health 4)

;; Complex means a score in (0, 4]: for example, 3 qualifies, while 0 and 5 don't.
(defn- complex-code? [score]
  (and
    (> score 0) ;; we did compute something
    (>= bad-health score)))

(defn- majority-of-code-by-former-contributors? [knowledge-loss-for-former-contributors-warning knowledge-loss]
  (<= knowledge-loss-for-former-contributors-warning knowledge-loss))

(defn complex-code-by-former-contributors?
  [score
   {:keys [knowledge-loss-for-former-contributors-warning] :as _ths}
   {:keys [knowledge-loss] :as social}]
  ;; Returns nil rather than false when the social data is missing or the code isn't complex.
  (when (and (some? social)
           (complex-code? score))
    (majority-of-code-by-former-contributors? knowledge-loss-for-former-contributors-warning knowledge-loss)))

(defn- main-developer? [ownership-for-one-developer-warning ownership]
  (<= ownership-for-one-developer-warning ownership))

(defn majority-of-code-by-active-main-developer?
  "A clear major developer that is currently contributing, i.e. no knowledge loss.
   This warning doesn't say anything about code health, e.g. good or bad."
  [{:keys [ownership-for-one-developer-warning
           knowledge-loss-for-former-contributors-warning] :as _ths}
   {:keys [ownership knowledge-loss]}]
  (and (main-developer? ownership-for-one-developer-warning ownership)
       (not (majority-of-code-by-former-contributors? knowledge-loss-for-former-contributors-warning knowledge-loss))))

(defn complex-code-by-one-developer?
  [score
   {:keys [ownership-for-one-developer-warning] :as ths}
   {:keys [ownership] :as social}]
  (when (and (some? social)
             (complex-code? score)
             ;; Excluding the former-contributor case means the two complex-code warnings never
             ;; fire together.
             (not (complex-code-by-former-contributors? score ths social)))
    (main-developer? ownership-for-one-developer-warning ownership)))
