;; Reads a change-coupling CSV into pairs of paths, scores how far apart each pair sits by turning
;; its paths into word sets and taking their Jaccard distance, and writes the pairs to disk as a
;; JSON edge bundle. A project flag decides whether the pairs carry that distance score and its
;; label. Scored pairs can also be folded into one change propagation cost. That cost is each
;; pair's distance times its coupling times the log of its revisions, divided by the same sum with
;; every distance set to 1.0 and every revision count set to the largest one.
(ns ^{:doc "This module evaluates change coupling pairs to estime the \n   architectural proximity between coupled entities.\n   Potential use cases:\n    - Highlight violations of modular boundaries.\n    - Detect cross-cutting dependencies (files coupled to distant entities).\n    - Pro-active/refactoring suggestions: Cluster files into emergent components."} ixravan.change-coupling.change-friction
  (:require [clojure.set :as s]
            [clojure.string :as str]
            [evolutionary-metrics.mergers.edge-bundle :as edge]
            [clojure.java.io :as io]
            [clojure.data.json :as json]
            [semantic-csv.core :as sc]))

;; Matching happens after split-identifiers has lower-cased every token, so entries here must be
;; lower-case single words.
(def ^:private ignore-segments
  #{"build" "out" "target" "tmp" "assets" "resources" "public" "static" "src"
    "main" "java" "clj" "cljs" "js" "ts" "py" "rb" "go" "kotlin"
    "test" "tests" "spec" "__tests__" "__mocks__" "e2e" "unit" "it"
    "controller" "controllers" "view" "views" "model" "models" "list"
    "form" "node_modules" "dist" "lib" "private"})

(defn- strip-plurals
  "Drop plurals in case the singular form also exists. 
   For example, [tools, tool] become just [tool]."
  [tokens]
  (let [de-pluralize (fn [token]
                       (str/replace token #"s$" ""))

        is-plural? #(str/ends-with? % "s")

        singular-exist? (->> tokens
                             (remove is-plural?)
                             set)]
    ;; Only one trailing "s" is cut, so ["tools" "tool"] yields ["tool"], a lone "tools" is kept,
    ;; and "classes" is dropped only if "classe" exists.
    (remove #(and (is-plural? %)
                  (singular-exist? (de-pluralize %)))
            tokens)))

(defn- split-identifiers
  "Split on camel case, underscores, hyphens, dots"
  [s]
  (let [splitted (-> s
                     ;; For "parseHTTPResponse" this step gives "parse HTTPResponse", the next
                     ;; gives "parse HTTP Response", and lower-casing ends with parse, http and
                     ;; response.
                     (str/replace #"(?<=[a-z])(?=[A-Z])" " ")
                     (str/replace #"(?<=[A-Z])(?=[A-Z][a-z])" " ")
                     ;; Underscores, hyphens, dots and any other non-alphanumeric runs all become
                     ;; word breaks.
                     (str/replace #"[^a-zA-Z0-9]+" " ")
                     (str/split #"\s+"))]
    ;; A leading separator makes the split return an empty first token, which is dropped here.
    (remove empty?
            (map str/lower-case splitted))))

(defn- remove-extension
  [file-name]
  (let [dot-index (.lastIndexOf file-name ".")]
    ;; Using pos? keeps names that start with a dot, such as ".gitignore" (index 0), whole, and
    ;; leaves names with no dot (index -1) unchanged.
    (if (pos? dot-index)
      (subs file-name 0 dot-index)
      file-name)))

(defn tokenize-path
  "Takes a file such as src/app/file_name.c and returns a set 
    where each element represents an element on its path. We use 
    that set to determine semantic equivalence."
  [^String path]
  ;; Splits on both slash kinds, and only the last segment loses its extension. For example,
  ;; "src/app/file_name.c" becomes #{"app" "file" "name"} once "src" is filtered out.
  (let [segments (str/split path #"[\\/]")
        stripped (concat (butlast segments)
                         [(remove-extension (last segments))])]
    (->> stripped
         (mapcat split-identifiers)
         (remove ignore-segments)
         strip-plurals
         set)))

(defn jaccard-distance [s1 s2]
  (let [intersection (s/intersection s1 s2)
        union (s/union s1 s2)]
    ;; Two paths left with no tokens count as identical, at distance 0.0.
    (if (empty? union)
      0.0
      ;; For example, {a b c} against {a b d} shares 2 of 4 words, giving 1 - 1/2 = 0.5. Integer
      ;; counts yield a Clojure ratio, not a double.
      (- 1 (/ (count intersection) (count union))))))

;
; Architectural Proximity
;

(defn- interpret-proximity
  "Returns a human-readable interpretation of architectural proximity
   based on the Jaccard distance between two file paths."
  [distance]
  ;; Bounds are inclusive, so exactly 0.5 reads as "Related" and exactly 0.25 as "Very close".
  (cond
    (<= distance 0.25) "Very close"
    (<= distance 0.5) "Related"
    (<= distance 0.75) "Distant"
    :else "Very distant"))

(defn architectural-proximity-score
  "A measure of how structurally close two files are within the architecture.
   
   The proximity is calculated using normalized semantic distance based purely on word overlap where 
   each 'word' is a sub-path in the given absolute filenames.
   Use the Jaccard distance for the difference: https://en.wikipedia.org/wiki/Jaccard_index"
  [{:keys [p1 p2] :as _change-pair}]
  (let [s1 (tokenize-path p1)
        s2 (tokenize-path p2)]
    ;; Converts the ratio or 0.0 into a single-precision score between 0 and 1.
    (float
     (jaccard-distance s1 s2))))

(defn- add-proximity [change-pair]
  (let [proximity (architectural-proximity-score change-pair)
        interpretation (interpret-proximity proximity)]
    (-> change-pair
        (assoc :architectural-proximity-score proximity)
        (assoc :architectural-proximity-interpretation interpretation))))

(defn- ->internal-format
  [coupling-csv-file-name]
  ;; Columns become keyword keys, and only degree and average-revs are cast to integers. The result
  ;; is a lazy sequence.
  (->> (sc/slurp-csv coupling-csv-file-name)
       (sc/cast-with {:degree sc/->int
                      :average-revs sc/->int})
       (map (fn [p]
              (let [{:keys [entity coupled degree average-revs]} p]
                {:p1 entity
                 :p2 coupled
                 :coupling degree
                 :revisions average-revs})))))

(defn classify-coupling-in [coupling-csv-file-name]
  (->> (->internal-format coupling-csv-file-name)
       (map add-proximity)))

;; Returns the bundle it wrote so callers can reuse it, and with-open closes the writer even when
;; writing throws.
(defn- write-edge-bundle-to-disk!
  [couples edge-bundle-out-file-name]
  (let [edge-bundle (edge/as-dependencies-by-node-v2 couples)]
    (with-open [^java.io.Writer out-file (io/writer edge-bundle-out-file-name)]
      (json/write edge-bundle out-file))
    edge-bundle))

(defn unclassified-edge-bundle-to-disk!
  "Not all change coupling can be classified (yet). Architectural coupling is 
   the exception. So let's introduce a separate API for that with the purpose to
   make this difference explicit rather than implicit."
  [coupling-csv-file-name edge-bundle-out-file-name]
  (write-edge-bundle-to-disk!
   (->internal-format coupling-csv-file-name)
   edge-bundle-out-file-name))

(defn classified-edge-bundle-to-disk!
  "The UI reads change coupling from a JSON edge bundle file.
   This function glues together the change coupling info with the 
   classification. The result is delivered as an edge-bundle using 
   previous functionality and format for backwards compatibility."

  [{:keys [feature-flag-classify-change-coupling-proximity] :as _project}
   coupling-csv-file-name
   edge-bundle-out-file-name]
  ;; With the flag off, the pairs carry no proximity keys, yet both branches write the same bundle
  ;; format.
  (if feature-flag-classify-change-coupling-proximity
    (write-edge-bundle-to-disk!
     (classify-coupling-in coupling-csv-file-name)
     edge-bundle-out-file-name)
    (unclassified-edge-bundle-to-disk!
     coupling-csv-file-name
     edge-bundle-out-file-name)))

;
; Change Propagation Cost
;

(defn- interpret-cpc
  "Returns a human-readable interpretation of the Change Propagation Cost score.
   Input: CPC value between 0.0 (tight and local) and 1.0 (widespread entanglement)."
  [score]
  (cond
    (<= score 0.25) "Low cost: tightly scoped and modular changes"
    (<= score 0.5)  "Moderate cost: some architectural spreading of changes"
    (<= score 0.75) "High cost: changes propagate across component boundaries"
    :else           "Very high cost: widespread entanglement across the system"))

(defn- raw-cpc-score-for
  "Use log(revs) to amplify long-distance relationships the more 
   frequently the code changes."
  [{:keys [architectural-proximity-score coupling revisions]}]
  ;; Counts below 1 are clamped so the log is never negative, and a single revision gives log 1 =
  ;; 0, which removes that pair from both sums.
  (let [safe-log #(Math/log (max % 1.0))]
    (* architectural-proximity-score
       coupling
       (safe-log revisions))))

(defn- weighted-average-distance-by-coupling
  "Weight each distance by its change coupling strength to 
   calculate a Change Propagation Cost for the system."
  [couplings]
  ;; With no couplings the maximum falls back to 1, its log is 0, the denominator is 0, and the
  ;; cost is 0.0.
  (let [safe-seq-max (fn [vs]
                       (if (seq vs) (apply max vs) 1))

        maximum-revs (->> couplings
                          (map :revisions)
                          safe-seq-max)

        ->max-theoretical-strength (fn [coupling]
                                     {:coupling coupling
                                      :architectural-proximity-score 1.0
                                      :revisions maximum-revs})
        max-theoretical-coupling (->> couplings
                                      (map :coupling)
                                      (map ->max-theoretical-strength)
                                      (map raw-cpc-score-for)
                                      ;; Every pair is scored at full distance and at the largest
                                      ;; revision count, so each real term is at most its
                                      ;; counterpart and the ratio stays between 0 and 1. Example:
                                      ;; two pairs with coupling 50 and equal revisions at
                                      ;; distances 1.0 and 0.0 give 0.5.
                                      (reduce +))]
    ;; Zero when every coupling is 0 or the largest revision count is at most 1.
    (if (zero? max-theoretical-coupling)
      0.0
      (let [coupling-by-distance (->> couplings
                                      (mapv raw-cpc-score-for)
                                      (reduce +))]
        (/ coupling-by-distance max-theoretical-coupling)))))

;; Pairs the cost with its textual band, using the same inclusive quarter boundaries as the
;; proximity labels.
(defn ^:private calculate-change-propagation-cost-for [couplings]
  (let [cpc (weighted-average-distance-by-coupling couplings)
        interpretation (interpret-cpc cpc)]
    {:change-propagation-cost cpc
     :change-propagation-cost-interpretation interpretation}))

(defn sort-by-worst [classified]
  ;; Orders by descending distance, so the most distant pairs come first.
  (sort-by :architectural-proximity-score > classified))
