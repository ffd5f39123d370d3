;; Builds the human-readable findings for overly long functions in a code-health report.
;; find-long-function checks whether a file has functions over the length threshold and, if so,
;; merges the where/functions/description text from describe-long-functions with the large-method
;; title, category and warning indication. report-large-functions-in-general does the same when the
;; median function length is high. Both pass a vector of condition/result pairs to
;; guard/report-matching-condition. The describe method for the large-method penalty type reuses
;; the same description and fix text when only a file name and threshold are known.
(ns hotspots-x-ray.recommendations.code-health.descriptions.long-functions
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-length-rules :as function-length-rules]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as penalty-types]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

;; Shared fix advice, used by both reports and by the describe method so every large-method finding
;; gives the same guidance.
(def ^:private excess-function-length-refactoring
  (str "We recommend to be careful here -- just splitting long functions don't necessarily make the "
       "code easier to read. Instead, look for natural chunks inside the functions that expresses a "
       "specific task or concern. "
       "Often, such concerns are indicated by a Code Comment followed by an if-statement. "
       "Use the [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html) refactoring to encapsulate that concern."))

;; Each function is linked with a label built from its :loc key, for example a function with :loc
;; 120 gets "LoC = 120 lines".
(defn- linked-large-methods [description-context large-fns]
  (formatting/linked-functions description-context #(str "LoC = " (:loc %) " lines") large-fns))

(defn- summarize-in-where
  "Depends on old or new data format."
  [long-functions {:keys [excess-long-functions longest-fn-loc-name longest-fn-loc] :as _details}]
  ;; Any non-nil excess-long-functions, even an empty collection, selects the count wording; only
  ;; nil falls back to naming the single longest function from the old-format keys.
  (if excess-long-functions
    (str "You have " (count long-functions) " functions that exceed the threshold.")
    (str "The longest function (" longest-fn-loc-name ") has " longest-fn-loc " lines of code. ")))

(defn- short-summary [language-name threshold]
  (str "The recommended maximum function length for the " language-name " language is " threshold " lines of code. "))

;; The full description appends the shared method-smells text after the threshold sentence, so both
;; texts quote the same language name and threshold.
(defn- description [language-name threshold]
  (str "Overly long functions make the code harder to read. " (short-summary language-name threshold) vocabulary/method-smells-hierarchy-description))

;; The threshold shown to users is god-function-loc from ths, and the offending functions are
;; recomputed from excess-long-functions rather than taken as given.
(defn- describe-long-functions [description-context {:keys [language-metadata god-function-loc] :as ths} {:keys [excess-long-functions] :as details}]
  (let [long-functions (function-length-rules/long-functions-in ths excess-long-functions)
        short-summary (short-summary (:language-name language-metadata) god-function-loc)]
    {:where (summarize-in-where long-functions details)
     :functions (linked-large-methods description-context long-functions)
     :description (description (:language-name language-metadata) god-function-loc)
     :short-description (str "Excess function lenght: " (formatting/named-offenders-for-max-functions-to-report long-functions) " " short-summary)
     :fix excess-function-length-refactoring}))

(defn- new-code-health-format?
  [{:keys [excess-long-functions] :as _cc-details}]
  ;; seq yields nil for both nil and an empty collection, so details with no excess functions are
  ;; treated as the old single-function format.
  (seq excess-long-functions))

(defn- long-function-to-present?
  "Back in the day (2018, 2019), Code Health wasn't what it is today. We just used the metrics to
   capture the most complex piece of code in a given file. Hence we only had info on one function.
   This has been changed since, but we want to maintain the backwards compatibility as there are
   still active Cloud showcases relying on the old format."
  [long-function-rule-fn ths {:keys [excess-long-functions] :as cc-details}]
  ;; New-format details report only when the rule function returns at least one function;
  ;; old-format details defer to the god-function check on the whole details map.
  (if (new-code-health-format? cc-details)
    (seq (long-function-rule-fn ths excess-long-functions))
    (function-length-rules/god-function-loc-exists? ths cc-details)))

(defn find-long-function [description-context ths details]
  ;; The result map is built when this vector is created, so describe-long-functions runs even when
  ;; the condition turns out false and nothing is reported.
  (let [possible-interpretations [[(partial long-function-to-present? function-length-rules/long-functions-in ths details)
                                   (merge (describe-long-functions description-context ths details)
                                          {:title penalty-types/large-method
                                           :category penalty-types/large-method
                                           :indication vocabulary/indication-warning})]]]
    (guard/report-matching-condition possible-interpretations)))

(defn- describe-reason [details]
  ;; Reads :median-fn-loc directly; a missing key leaves an empty spot after "is" in the sentence.
  (str "The median length of the functions in this module is " (:median-fn-loc details), ", which indicates a lack of low-level modularity."))
(defn report-large-functions-in-general [ths details]
  ;; The same reason text fills both :description and :short-description, and the category differs
  ;; from find-long-function to mark a module-wide size problem.
  (let [possible-interpretations [[(partial rules/large-functions-in-general? ths details)
                                   {:title penalty-types/large-method
                                    :category penalty-types/overall-function-size
                                    :description (describe-reason details)
                                    :short-description (describe-reason details)
                                    :fix excess-function-length-refactoring
                                    :indication vocabulary/indication-warning}]]]
    (guard/report-matching-condition possible-interpretations)))

;; Without a threshold the text shows "<unknown>", and the language name is derived from the file
;; name alone.
(defmethod describe penalty-types/large-method
  [{:keys [file-name threshold] :or {threshold "<unknown>"}}] {:description (description (formatting/filename->language file-name) threshold)
                                                               :fix excess-function-length-refactoring})
