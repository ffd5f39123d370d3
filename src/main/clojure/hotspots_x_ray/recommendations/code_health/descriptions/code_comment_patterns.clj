;; Turns the per-pattern match statistics for one file's comments into warning indications, one for
;; each pattern that matched at least once. The public report function first filters the
;; statistics, then builds a title, description and fix for each remaining pattern. It returns nil
;; when nothing matched.
(ns hotspots-x-ray.recommendations.code-health.descriptions.code-comment-patterns
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]))

;; Keeps only the statistics of patterns that actually matched, so that we
;; don't report on non-existing matches.
(defn- matched-code-comment-statistics
  [code-comment-match]
  (if (nil? code-comment-match)
    nil
    ;; Keeps entries whose :n-matches is above zero: counts 3 and 0 leave only the first entry.
    (filter (fn at-least-one-match? [{n-matches :n-matches}] (< 0 n-matches)) code-comment-match)))

(defn- code-comment-indication-title
  [code-comment-match]
  ;; The fallback text is used only when the entry lacks :pattern-name.
  (str "Custom Rule: " (:pattern-name code-comment-match "Code Comments (unconfigured pattern name):")))

(defn report-code-comment-patterns
  "The user can configure certain expressions that we will match against the comments
   in the code. Typical usages include looking for TODOs or static code analyisis supressions.
   This is an optional biomarker, and the result can result in *multiple* indications which deviates
   from the other biomarkers."
  [_ths {:keys [code-comment-match] :as _details}]
  (let [matched-statistics (matched-code-comment-statistics code-comment-match)]
    ;; Both a nil input and a filtered-out list give nil here, not an empty sequence.
    (if (empty? matched-statistics)
      nil
      ;; Returns a lazy sequence with one indication per matched pattern.
      (map (fn [m] {:title (code-comment-indication-title m)
                      :where vocabulary/code-comments-in-file
                      :description (str "You have "
                                        (:n-matches m "[unknown]")
                                        " occurrences of the pattern "
                                        (:pattern-name m "[unconfigured pattern name]")
                                        " in the source code file.")
                      :fix "User specific: this is a custom warning specified in your project configuration."
                      :indication vocabulary/indication-warning})
             matched-statistics))))
