;; Turns a file's cyclomatic-complexity figures into code-health findings. interpret-complexity
;; pairs three threshold checks with finding maps: low complexity, high mean and total, and many
;; conditionals. It hands these pairs to guard/report-matching-condition. The describe method gives
;; the generic description and fix for the overall-code-complexity category, keyed by file name.
;; The findings share fixed description texts. Their fix text comes from fix-more-severe-issues,
;; which points to Bumpy Road or nested logic first and otherwise uses the
;; recommend-encapsulation-for multimethod, whose advice varies by language style.
(ns hotspots-x-ray.recommendations.code-health.descriptions.overall-code-complexity
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.complex-methods :as complex-methods]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

;; Used both as the short description and as the opening of the full description, so it must be
;; defined before overall-complexity-description.
(def ^:private short-description
  (str "Overall Code Complexity is measured by the mean cyclomatic complexity across all functions in the file. "
       "The lower the number, the better."))

(def ^:private overall-complexity-description
  (str short-description
       "\n\n"
       "Cyclomatic complexity is a function level metric that measures the number of logical branches (if-else, loops, etc.). "
       "Cyclomatic complexity is a rough complexity measure, but useful as a way of estimating the minimum number of unit tests you would need. "
       "As such, prefer functions with low cyclomatic complexity (2-3 branches)."))

;; The details are ignored, so every low-complexity finding carries the same text.
(defn- describe-low-complexity [_cc-details]
  {:where vocabulary/all-functions-in-a-file
   :description overall-complexity-description
   :short-description short-description
   :fix "Continue to keep the overall complexity low."})

;; Dispatches on the :style of the language metadata map. A style with no method here, or metadata
;; without :style, reaches :default and yields nil.
(defmulti recommend-encapsulation-for :style)

(defmethod recommend-encapsulation-for supported-languages/procedural [language-metadata]
  (str "Encapsulate the Details: inspect the code and see if it seems to do more than one thing. If yes, then "
       "consider the [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html) refactoring."))

(defmethod recommend-encapsulation-for supported-languages/object-oriented [language-metadata]
  (str "In an object-oriented language like " (:language-name language-metadata) ", conditionals can often be replaced with polymorphic calls (see the design patterns [STRATEGY and COMMAND](https://en.wikipedia.org/wiki/Strategy_pattern) -- they often help)."
       "\n\n"
       "You also want to inspect the code and see if it seems to do more than one thing. "
       "If yes, then consider the [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html) refactoring."))

(defmethod recommend-encapsulation-for supported-languages/functional [language-metadata]
  (str "In a functional programming language like " (:language-name language-metadata) ", conditionals can often be replaced by pipes of filter, remove, reduce, etc."
       "\n\n"
       "You also want to inspect the code and see if it seems to do more than one thing. "
       "If yes, then consider the [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html) refactoring."))

(defmethod recommend-encapsulation-for :default [_language-metadata]
  nil)

(defn- fix [language-metadata]
  (str "You address the overall cyclomatic complexity by a) modularizing the code, and b) abstract away the complexity. "
       "Let's look at some examples:"
       "\n\n"
       "Modularizing the Code: Do an X-Ray and inspect the local hotspots. "
       "Are there any complex conditional expressions? If yes, then do a "
       "[DECOMPOSE CONDITIONAL](https://refactoring.com/catalog/decomposeConditional.html) "
       "refactoring. Extract the conditional logic into a separate function and put a good name on that function. "
       "This clarifies the intent and makes the original function easier to read. "
       "Repeat until all complex conditional expressions have been simplified."
       "\n\n"
       ;; str renders a nil from the :default method as an empty string, so for unmatched styles
       ;; the text ends after the two blank-line separators.
       (recommend-encapsulation-for language-metadata)))

;; Order matters: Bumpy Road is suggested before Deeply Nested Logic, and the general advice is
;; given only when neither rule fires. That advice uses the :language-metadata of details.
(defn- fix-more-severe-issues [ths details]
  (cond
    (bumpy-road/has-bumps? ths (:bumps details))
    (str "Start by addressing the Bumpy Road code smell (see the separate description). "
         "That will help you lower the average cyclomatic complexity too.")

    (rules/nested-logic? ths details)
    (str "Start by addressing the Deeply Nested Logic (see the separate description). "
         "It's a more severe issue, and by fixing it you will lower the average cyclomatic complexity too.")

    :else (fix (:language-metadata details))))

(defn- describe-mean-cyclomatic-complexity [{:keys [cc-mean n-functions cc-total] :as _details}]
  (str "Mean cyclomatic complexity per function = "
       ;; cc-mean goes through ratio->rounded-string because it may be a Clojure ratio. The total
       ;; and function count are shown as they are, each wrapped as code.
       (formatting/->code (formatting/ratio->rounded-string cc-mean)) ". "
       "Total cyclomatic complexity = " (formatting/->code cc-total) " across " (formatting/->code n-functions) " functions."))

(defn- provide-specific-fns-when-available [{:keys [complex-functions] :as details}]
  ;; seq makes both nil and an empty collection fall back to the generic all-functions wording, so
  ;; the figures appear only together with named offenders.
  (if (seq complex-functions)
    (str (describe-mean-cyclomatic-complexity details)
         " Most complex functions: " (complex-methods/name-offenders formatting/->code complex-functions))
    vocabulary/all-functions-in-a-file))

(defn- describe-high-complexity [ths details]
  {:where (provide-specific-fns-when-available details)
   :description overall-complexity-description
   :short-description short-description
   :fix (fix-more-severe-issues ths details)})

(defn interpret-complexity
  [ths
   {:keys [cc-mean cc-total] :as details}]

  ;; The finding maps in this vector are built eagerly when the vector is created, so
  ;; describe-high-complexity and its rule checks run even when the low case is reported. Only the
  ;; conditions are deferred, as zero-argument functions.
  (let [possible-interpretations
        [[#(and (pos? cc-total)
                (> 3.0 cc-mean)
                (> 100 cc-total)

                ;; As soon as we get warnings for anything that can affect the overall score,
                ;; deliver those instead.
                (not (function-rules/complex-function-exists? ths details))
                (not (rules/nested-logic? ths details))
                (not (rules/many-global-conditionals? ths details))
                (not (rules/excess-data-declarations? ths details)))
          (merge {:title p/low-overall-code-complexity
                  :indication vocabulary/indication-good}
                 (describe-low-complexity details))]

         [#(and (< 7.0 cc-mean)
                (< 300 cc-total))
          (merge {:title      p/overall-code-complexity
                  :category   p/overall-code-complexity
                  :indication vocabulary/indication-warning}
                 (describe-high-complexity ths details))]

         [#(and (rules/more-than-one-function? ths details)
                (rules/many-conditionals? ths details))
          (merge {:title      p/many-conditionals
                  :category   p/overall-code-complexity
                  :indication vocabulary/indication-warning}
                 (describe-high-complexity ths details))]]]
    (guard/report-matching-condition possible-interpretations)))

;; Keyed by file name alone. For an unrecognized extension the metadata is nil, so the :default
;; method applies and the fix has no language-specific paragraph.
(defmethod describe p/overall-code-complexity [{:keys [file-name]}]
  {:description overall-complexity-description
   :fix (fix (supported-languages/filename->metadata file-name))})
