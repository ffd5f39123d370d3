;; Builds the review text for the constructor over-injection code smell.
;; `report-constructor-over-injection` gives `guard/report-matching-condition` one pair: a
;; predicate from `rules/constructor-over-injection?` and a finding map. That map merges location,
;; description and fix text with a fixed title, category and warning indication. The fix text
;; changes when either cohesion check flags the class. A `describe` method gives the general text
;; for this smell.
(ns hotspots-x-ray.recommendations.code-health.descriptions.ctor-over-injection
  (:require [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.cohesion-report :as cohesion-report]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]))

;; Generic advice, used both when no cohesion problem is found and by the `describe` method.
(def ^:private fix (str
          "There are multiple ways of addressing constructor over-injection. "
          "Sometimes you can introduce [FACADE](https://en.wikipedia.org/wiki/Facade_pattern) services that encapsulate lower-level dependencies."
          "\n\n"
          "In many cases, Constructor Over-Injection is a symptom of a deeper problem. "
          "Make sure to investigate the root cause, and get some inspiration and examples from "
          "[Mark Seemann's article](https://blog.ploeh.dk/2018/08/27/on-constructor-over-injection/) on the issue."))

;; If either the low or the potentially low cohesion check holds, the advice points to that
;; separately reported finding instead of the generic fix.
(defn- ctor-over-injection-refactoring [ths details]
  (cond
    (or
     (cohesion-report/low-cohesion? ths details)
     (cohesion-report/potentially-low-cohesion? ths details))
    (str
     "We notice that the class has Low Cohesion. Act on that finding, which is reported "
     "separately in this code review. Improving the cohesion by modularizing the implementation will help you mitigate the "
     "Constructor over-injection too.")

    :else
    fix))

(def ^:private general-ctor-over-injection-description
  (str
   "Counts the maximum number of arguments to each class' constructor. Too many arguments give a lower code health score. "
   "The rationale is that many constructor arguments indicate either a unit with low cohesion or an injection of "
   "dependencies on the wrong abstraction level."))

;; For example, `:max-ctor-arg-name` "Foo" and `:max-ctor-args` 9 give "Foo with 9 arguments."; the
;; threshold comes from `ths`, not `details`.
(defn- describe-constructor-over-injection [{:keys [language-metadata] :as ths} {:keys [fn-args] :as details}]
  {:where (str (:max-ctor-arg-name fn-args) " with " (:max-ctor-args fn-args) " arguments.")
   :description (str
                 general-ctor-over-injection-description
                 " "
                 "The threshold for the " (:language-name language-metadata)
                 " language is " (:max-ctor-args ths) " constructor arguments.")
   :fix (ctor-over-injection-refactoring ths details)})

(defn report-constructor-over-injection [ths details]
  (guard/report-matching-condition
   [[(partial rules/constructor-over-injection? ths details)
     (merge
      (describe-constructor-over-injection ths details)
      {:title p/ctor-over-injection
       :category p/ctor-over-injection
       :indication vocabulary/indication-warning})]]))

;; Gets only the smell key, so it gives the general description and generic fix without thresholds
;; or cohesion checks.
(defmethod describe p/ctor-over-injection
  [_codesmell]
  {:description general-ctor-over-injection-description
   :fix fix})
