;; Builds the Complex Method finding for a file from its function details and thresholds. It first
;; keeps the complex functions that are not also brain methods and notes any brain methods and
;; complex conditionals. It then merges text for where, functions, description, short-description
;; and fix with a fixed title, category and warning indication. The fix text points to complex
;; conditionals first, then brain methods, ahead of the general advice. The describe method gives
;; delta descriptions a shorter text built only from the file name and threshold.
(ns hotspots-x-ray.recommendations.code-health.descriptions.complex-methods
  (:require [clojure.set :as set]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-rules :as function-rules]
            [hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary :as vocabulary]
            [hotspots-x-ray.recommendations.code-health.descriptions.formatting :as formatting]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

;; Shared fix advice, used directly when no related smell is found and appended after the
;; complex-conditional or brain-method lead-in otherwise.
(def ^:private
  general-refactoring
  (str "There are many reasons for Complex Method. "
       "Sometimes, another design approach is beneficial such as a) modeling state using an explicit "
       "state machine rather than conditionals, or b) using table lookup rather than long chains of logic. "
       "In other scenarios, the function can be split using [EXTRACT FUNCTION](https://refactoring.com/catalog/extractFunction.html). Just make sure you extract "
       "natural and cohesive functions. "
       "Complex Methods can also be addressed by identifying complex conditional expressions and then using the "
       "[DECOMPOSE CONDITIONAL](https://refactoring.com/catalog/decomposeConditional.html) refactoring."))

(defn- short-description [language-name threshold]
  (str "A Complex Method has a high cyclomatic complexity. "
       "The recommended threshold for the " language-name " language is "
       "a cyclomatic complexity lower than " threshold "."))

;; Complex conditionals win over brain methods: with both present, only the conditionals are
;; counted and named.
(defn- complex-method-refactoring [{:keys [complex-conditionals brain-methods] :as _complex-fns}]
  (cond
    (seq complex-conditionals) (str "This module has " (count complex-conditionals) " COMPLEX CONDITIONALS. Make sure to "
                                    "address them first (reported separately). This will improve your COMPLEX METHODS too."
                                    "\n\n" general-refactoring)
    (seq brain-methods) (str "This module has " (count brain-methods) " BRAIN METHODS. Make sure to "
                             "address them first (reported separately)."
                             "\n\n" general-refactoring)
    :else
    general-refactoring))

;; Each function becomes text like "parse (cc = 12)" before the list goes to the formatting helper;
;; code-formatting-fn wraps only the name.
(defn name-offenders [code-formatting-fn complex-fns]
  (formatting/named-offenders-for-max-functions-to-report (map (fn [f]
                                                                 (str (code-formatting-fn (:name f)) " (cc = " (:cc f) ")"))
                                                               complex-fns)))

(defn- linked-complex-methods [description-context complex-fns]
  (formatting/linked-functions description-context (fn [{:keys [cc]}]
                                                     (str "cc = " cc)) complex-fns))

;; Callers only reach this with a non-empty list, so a count of 1 gives "One method has high
;; complexity." and 3 gives "3 methods have high complexity."
(defn- summarize-in-where [complex-functions]
  (let [c (count complex-functions)]
    (if (= 1 c)
      "One method has high complexity."
      (str c  " methods have high complexity."))))

(defn- describe-complex-method [description-context {:keys [language-metadata god-function-cc] :as _ths} {:keys [complex-functions] :as complex-fns}]
  (let [short-desc (short-description (:language-name language-metadata) god-function-cc)]
    {:where (summarize-in-where complex-functions)
     :functions (linked-complex-methods description-context complex-functions)
     :description (str short-desc "\n\n" vocabulary/method-smells-hierarchy-description)
     :short-description (str "Complex implementations in: "
                             (name-offenders identity complex-functions)
                             ". " short-desc)
     :fix (complex-method-refactoring complex-fns)}))

;; Returns a map with the functions to report, or nil when there are no complex functions and no
;; complex function exists by the max-cc check.
(defn- complex-functions-to-report? [ths
                                     {:keys [complex-functions cc-max cc-max-name] :as details}]
   (cond
     ;; The set of names works as a filter predicate, so brain methods are dropped here and
     ;; reported separately. If every complex function is a brain method, the result has an empty
     ;; list.
     (seq complex-functions) (let [bms (function-rules/names-of-brain-methods ths details)
                                   complex-that-arent-brain-methods (set/difference (function-rules/names-of-complex-functions details)
                                                                                    bms)
                                   ccs (function-rules/make-fn-name->complex-conditional? ths details)]
                               {:complex-functions (filter (comp complex-that-arent-brain-methods :name) complex-functions)
                                :brain-methods bms
                                :complex-conditionals ccs})
     ;; No per-function list is present, so a single entry is built from the file's highest
     ;; cyclomatic complexity and that function's name.
     (function-rules/complex-function-exists? ths details) {:complex-functions [{:name cc-max-name
                                                                                 :cc cc-max}]}))

(defn report-complex-method [description-context ths details]
  (let [{:keys [complex-functions] :as complex-fns} (complex-functions-to-report? ths details)]
    ;; This yields nil, so no finding, both when nothing is complex and when all complex functions
    ;; turned out to be brain methods.
    (when (seq complex-functions)
      (merge  (describe-complex-method description-context ths complex-fns)
              {:title p/complex-method
               :category p/complex-method
               :indication vocabulary/indication-warning}))))

;; A missing threshold becomes the text "<unknown>", so the sentence still reads whole.
(defmethod describe p/complex-method
  [{:keys [file-name threshold] :or {threshold "<unknown>"}}]
  {:description (short-description (formatting/filename->language file-name)
                                   threshold)
   :fix general-refactoring})
