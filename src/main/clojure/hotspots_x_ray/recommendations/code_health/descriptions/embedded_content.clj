;; Builds the code-health description for functions whose embedded template blocks exceed a
;; per-language line threshold. report-large-emdedded-code-block pairs a guard predicate with a
;; full description map, and guard/report-matching-condition decides what gets reported. The
;; describe method gives the shorter delta text for the same penalty type. Both paths share the
;; short-summary sentence and the refactoring advice.
(ns hotspots-x-ray.recommendations.code-health.descriptions.embedded-content
  (:require [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.guards :as guard]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-length-rules :as function-length-rules]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as penalty-types]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

;; Advice text shared by the full report and the delta description, so both suggest the same fix.
(def ^:private excess-function-length-refactoring (str
                                                   "We recommend to be careful here -- just splitting large templates don't necessarily make the "
                                                   "code easier to read. Instead, look for natural chunks inside the templates that express a "
                                                   "specific task or concern."
                                                   "\n\n"
                                                   "[Read More](https://refactoring.com/catalog/extractFunction.html)"))

(defn- named-offenders
  [{:keys [excess-long-functions longest-fn-loc-name]
    :as   _details}]
  ;; With no excess-long-functions, falls back to the single longest-fn-loc-name value as is.
  (if (seq excess-long-functions)
    ;; Each entry is the name passed through formatting/->code plus its size, e.g. :loc 120 gives
    ;; "... (120 lines)".
    (formatting/named-offenders-for-max-functions-to-report (map
                                                             (fn [f] (str
                                                                      (formatting/->code (:name f)) " ("
                                                                      (:loc f) " lines)"))
                                                             excess-long-functions))
    longest-fn-loc-name))

(defn- linked-large-methods
  [description-context large-fns]
  (formatting/linked-functions
   description-context
   ;; The label uses embedded-loc-for, so it reports template lines rather than the whole function
   ;; length.
   (fn [f]
     (str "Template code = " (function-length-rules/embedded-loc-for f) " lines"))
   large-fns))

(defn- summarize-in-where
  "Depends on old or new data format."
  [fns-with-embedded-code]
  ;; Counts only the functions already filtered to those with embedded code, e.g. three such
  ;; functions give "You have 3 functions that exceed the threshold."
  (str "You have " (count fns-with-embedded-code) " functions that exceed the threshold."))

(defn- short-summary
  [language-name threshold]
  ;; The trailing space lets callers append further text directly after this sentence.
  (str "The recommended maximum length for embedded blocks in the " language-name " language "
       "is " threshold " lines of code. "))

(defn- describe-embedded-code-blocks
  [description-context
   {:keys [language-metadata large-emdedded-code-block-warning-loc]
    :as   _ths}
   {:keys [excess-long-functions]
    :as   _details}]
  ;; Functions without embedded code are dropped here, so they appear in none of the where,
  ;; functions or short-description parts; the short-summary call still refers to the function
  ;; because the local of the same name is bound only after it.
  (let [fns-with-embedded-code (filter function-length-rules/has-embedded-code? excess-long-functions)
        short-summary          (short-summary (:language-name language-metadata) large-emdedded-code-block-warning-loc)]
    {:where             (summarize-in-where fns-with-embedded-code)
     :functions         (linked-large-methods description-context fns-with-embedded-code)
     :description       (str "Large embedded template blocks make the code harder to read. "
                             short-summary)
     :short-description (str "Large embedded template blocks: " (named-offenders {:excess-long-functions fns-with-embedded-code})
                             " " short-summary)
     :fix               excess-function-length-refactoring}))

(defn report-large-emdedded-code-block
  [description-context ths details]
  ;; Each interpretation pairs a guard with the description reported when it matches.
  (let [possible-interpretations [[(partial function-length-rules/large-emdedded-block? ths details)
                                   ;; The description map is built eagerly, before the guard runs,
                                   ;; and the title and indication are merged over it.
                                   (merge (describe-embedded-code-blocks description-context ths details)
                                          {:title      penalty-types/large-emdedded-code-block
                                           :indication vocabulary/indication-warning})]]]
    (guard/report-matching-condition possible-interpretations)))

(defmethod describe penalty-types/large-emdedded-code-block
  [{:keys [file-name threshold]
    :or   {threshold "<unknown>"}}]
  {:description (str "Large embedded template blocks make the code harder to read. "
                     ;; The language comes from the file name here, and a missing threshold reads
                     ;; as "<unknown>" in the sentence.
                     (short-summary (formatting/filename->language file-name) threshold))
   :fix excess-function-length-refactoring})
