;; Small text helpers shared by the code health descriptions: inline-code markup, lists of
;; offending functions, rounded numbers, per-function link entries and the language name for a file.
(ns hotspots-x-ray.recommendations.code-health.descriptions.formatting
  (:require [clojure.string :as s]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as supported-languages]))

;; Short descriptions name at most this many functions and summarize the rest as a count.
(def ^:private max-functions-to-report 3)

(defn ->code
  "Wraps any value as inline code (markdown backticks), e.g. 42 -> `42`."
  [v]
  (str "`" v "`"))

(defn- offender-name
  ;; Offenders come either as plain strings or as maps carrying :name.
  [offender]
  (if (map? offender)
    (:name offender)
    offender))

(defn named-offenders-for-max-functions-to-report
  "Joins the names of the offenders, reporting at most max-functions-to-report of them:
   [\"a\" \"b\" \"c\" \"d\"] -> \"a, b, c and 1 more\"."
  [offenders]
  (let [names (map offender-name offenders)
        shown (take max-functions-to-report names)
        n-rest (- (count names) (count shown))]
    (str (s/join ", " shown)
         (when (pos? n-rest)
           (str " and " n-rest " more")))))

(defn named-offenders-as-code-markup
  "All names as a comma separated list of inline code."
  [names]
  (s/join ", " (map (comp ->code offender-name) names)))

(defn all-offenders-as-code-markup
  [offenders]
  (named-offenders-as-code-markup offenders))

(defn ratio->rounded-string
  "Presents a number (possibly a Clojure ratio) rounded to two decimals: 7/3 -> \"2.33\"."
  [v]
  (when (number? v)
    (str (/ (Math/round (* 100.0 (double v))) 100.0))))

(defn filename->language
  "The supported language name for the file, or nil when the extension isn't supported."
  [file-name]
  (supported-languages/filename->language file-name))

(defn linked-functions
  "One entry per function: its :name (plus location keys when present) and a :title built by
   label-fn. The description-context carries the file the functions belong to."
  [{:keys [file-name] :as _description-context} label-fn fns]
  (mapv (fn [f]
          (cond-> (merge (select-keys f [:name :start-line :end-line])
                         {:title (label-fn f)})
            file-name (assoc :file-name file-name)))
        fns))
