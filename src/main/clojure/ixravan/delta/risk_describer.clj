;; Turns a commit's numeric risk score, its normalized predictors and its line counts into one
;; sentence for a human reader. describe-risk-for-humans is the entry point: quality-gate warnings
;; take precedence, and otherwise the score picks the low, medium or high wording. Medium and high
;; both go through describe-increased-risk-commit and differ only in the label they prefix. Each
;; branch picks a template by whether commit diffusion and commit churn fall below 0.1, then
;; appends an experience sentence. Every percentage shown is rounded and capped at 99.
(ns ixravan.delta.risk-describer
  (:require [clojure.math.numeric-tower :as math]))

(defn- deletion-only? [{:keys [added-loc deleted-loc]}]
  ;; A nil deleted-loc gives false through some? before > is reached, so it never throws.
  (and (= 0 added-loc) (some? deleted-loc) (> deleted-loc 0)))

(defn- normalized->percentage [v]
  ;; Rounds to the nearest integer, e.g. 0.456 gives 45.6 and then 46.
  (math/round (* 100 v)))

(defn- presentable-author-experience
  "The first PR might give something like 100% of all commits written by others.
   This might be a misleading text since the committing author -- by definition --
   has done something.
   So introduce a cap on the number that indicates that this is a relatively new
   contributor."
  [v]
  ;; For example, v = 1.0 would round to 100 but is shown as 99.
  (min (normalized->percentage v) 99))

(defn- describe-experience-to-append [author-experience commit-experience]
  ;; Below 0.1 the sentence reports the share written by others, e.g. author-experience 0.03 gives
  ;; 97%. Above 0.25 it reports the author's own share. From 0.1 to 0.25 inclusive it uses a fixed
  ;; sentence with no number.
  (let [low-experience? (< commit-experience 0.1)]
    (if low-experience?
      (str "The risk is higher as much of the code in this repo (" (presentable-author-experience (- 1.0 author-experience)) "% of all commits) is written by other authors.")
      (if (> commit-experience 0.25)
        (str "The risk is lower since it is an experienced author responsible for " (presentable-author-experience author-experience) "% of all commits in this repo.")
        "The risk is somewhat lower due to an experienced author."))))

(defn- diffusion->change-percentage [d]
  ;; The same cap of 99 keeps a text from claiming the change beats all change sets.
  (min (normalized->percentage d) 99))

(defn- describe-low-risk-commit [{:keys [author-experience relative-diffusion commit-experience commit-diffusion commit-churn] :as _predictors} {:keys [deleted-loc] :as commit}]
  ;; commit-diffusion and commit-churn choose the template, but the printed percentages come from
  ;; relative-diffusion or commit-churn.
  (let [low-diffusion? (< commit-diffusion 0.1)
        experience-class  (str ". " (describe-experience-to-append author-experience commit-experience))
        low-churn? (< commit-churn 0.1)]
    (cond
      ;; Deletion-only wording applies here only when diffusion is also low. Otherwise a deletion
      ;; falls through to the churn-based templates.
      (and low-diffusion? (deletion-only? commit)) (str "Low Risk: No code is modified, only deleted (" deleted-loc ") lines of code.")
      (and low-diffusion? low-churn?)  (str "Low Risk: The change is low risk as it touches fewer modules and code than " (diffusion->change-percentage (- 1.0 relative-diffusion)) "% of your change sets.")
      (and (not low-diffusion?) low-churn?)    (str "Low Risk: The change is low risk as it touches less code than " (diffusion->change-percentage (- 1.0 commit-churn)) "% of your change sets" experience-class)
      (and low-diffusion? (not low-churn?))    (str "Low Risk: The change seems more local than " (diffusion->change-percentage (- 1.0 relative-diffusion)) "% of your change sets" experience-class)
      (and (not low-diffusion?) (not low-churn?))  (str "Low Risk: The change is low risk, but touches more modules than " (diffusion->change-percentage relative-diffusion) "% of your change sets" experience-class)
      :else (describe-experience-to-append author-experience commit-experience))))

(defn- describe-increased-risk-commit [risk-category-description {:keys [author-experience relative-diffusion commit-experience commit-diffusion commit-churn churn-relative-diffusion] :as _predictors} {:keys [deleted-loc] :as commit}]
  (let [low-diffusion? (< commit-diffusion 0.1)
        experience-class  (describe-experience-to-append author-experience commit-experience)
        low-churn? (< commit-churn 0.1)]
    (cond
      ;; Unlike the low-risk case, deletion-only is checked whatever the diffusion is.
      (deletion-only? commit) (str risk-category-description ":  No code is modified, but the change set deletes (" deleted-loc ") lines of code, which is an unusal pattern in this repo.")
      ;; With low diffusion and low churn, only author experience is left to explain the raised
      ;; score.
      (and low-diffusion? low-churn?) (str risk-category-description ": " (describe-experience-to-append author-experience commit-experience))
      (and (not low-diffusion?) low-churn?) (str risk-category-description ": The change involves more modules than " (diffusion->change-percentage relative-diffusion) "% of the historic high-risk change sets. " experience-class)
      ;; This template prints churn-relative-diffusion rather than relative-diffusion.
      (and low-diffusion? (not low-churn?)) (str risk-category-description ": The change is more wide-spread in terms of lines of code than " (diffusion->change-percentage churn-relative-diffusion) "% of the historic high-risk change sets. " experience-class)
      (and (not low-diffusion?) (not low-churn?))  (str risk-category-description ": The change involves more modules and modified lines of code than " (diffusion->change-percentage relative-diffusion) "% of the historic high-risk change sets. " experience-class)
      :else (describe-experience-to-append author-experience commit-experience))))

(defn- describe-medium-risk-commit [risk-value predictors commit]
  ;; The label embeds the raw score, e.g. 6 gives "Medium Risk (6 where 10 is the highest)".
  (describe-increased-risk-commit (str "Medium Risk (" risk-value " where 10 is the highest)") predictors commit))

(defn- describe-high-risk-commit [predictors commit]
  (describe-increased-risk-commit "Increased risk for defects" predictors commit))

;; Scores below 5 are low risk, 5 up to but not including 8 are medium, and 8 or more are high.
(def ^:const low-risk-threshold 5)
(def ^:const high-risk-threshold 8)

(defn high-risk?
  [risk-value]
  ;; A nil risk-value returns nil, which is falsy, instead of failing in >=.
  (and risk-value
       (>= risk-value high-risk-threshold)))

;; Passed as a score, 0 lands in the low-risk branch of describe-risk-for-humans.
(def risk-value-for-not-calculated 0)

(defn describe-risk-for-humans
  "All predictors are normalized values, 0->1.0. This means we can
   categorize them using hardcoded thresholds."
  [risk-value
   predictors
   commit-stats
   {:keys [quality-gates] :as _detected-warnings}]
  ;; violates-goal is checked before degrades-in-code-health, and both come before the score, so
  ;; either warning replaces all risk wording.
  (let [{:keys [degrades-in-code-health violates-goal]} quality-gates]
    (cond
      violates-goal "This change violates your planned goals!"
      degrades-in-code-health "Be careful with the change -- it degrades the code health."
      ;; risk-value must be a number here: unlike in high-risk?, a nil makes < throw.
      (< risk-value low-risk-threshold) (describe-low-risk-commit predictors commit-stats)
      (< risk-value high-risk-threshold)  (describe-medium-risk-commit risk-value predictors commit-stats)
      :else (describe-high-risk-commit predictors commit-stats))))
