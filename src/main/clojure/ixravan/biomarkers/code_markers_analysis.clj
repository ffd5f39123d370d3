;; Code health markers of files: scored on demand from the files in the project's repositories, and
;; written as rows of the code health scores CSV.
(ns ixravan.biomarkers.code-markers-analysis
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [evolutionary-metrics.analysis.math :as m]
            [evolutionary-metrics.mining.file-patterns :as file-patterns]
            [hotspots-x-ray.recommendations.code-health.code-health-score :as code-health-score]
            [hotspots-x-ray.recommendations.code-health.code-health-thresholds :as thresholds]
            [hotspots-x-ray.recommendations.code-health.scoring :as scoring]
            [hotspots-x-ray.recommendations.code-properties.cache :as cache]))

;; A row of the code health scores CSV; the predicates decide, from the markers, whether the file
;; is presentable and whether it is a hotspot candidate.
(defn as-csv-format
  [presentable? candidate? {:keys [name calculated score high-resolution-score last-month-high-resolution-score
                                   last-year-high-resolution-score lines-in-file] :as markers}]
  {:name name
   :calculated (not (false? calculated))
   :presentable (if (presentable? markers) 1 0)
   :candidatescore (if (candidate? markers) 1 0)
   :score score
   :high-resolution-score high-resolution-score
   :last-month-high-resolution-score last-month-high-resolution-score
   :last-year-high-resolution-score last-year-high-resolution-score
   :lines-in-file lines-in-file})

;; The content of a repository-scoped file name ("repo/path/in/repo"), nil when it isn't there.
(defn- source-of [repo-paths file-name]
  (let [[repo relative] (file-patterns/de-scope file-name)
        root ((file-patterns/make-scope->repo-lookup repo-paths) repo)
        f (when (and root relative) (io/file root relative))]
    (when (and f (.isFile f))
      (slurp f))))

(def ^:private default-ths {:app-code thresholds/default-thresholds :test-code thresholds/default-thresholds})

;; The markers of one file: its score from the penalty points of its review, and :details as
;; [penalty type, penalty points] pairs, which keep their names through JSON.
(defn- score-file [project file-name]
  (when-let [source (source-of (:repo-paths project) file-name)]
    (let [properties (cache/code-properties {:name file-name} project default-ths (delay source))
          review (mapcat #(:findings (scoring/review-segment % default-ths {} properties)) [:app-code :test-code])
          health (code-health-score/->code-health (reduce + 0 (keep :new-pp review)))]
      {:name file-name
       :calculated true
       :score (long (Math/floor health))
       :high-resolution-score (m/floor-with-precision 2 health)
       :lines-in-file (count (str/split-lines source))
       :details (mapv (juxt :category :new-pp) review)
       :review (vec review)})))

;; Scores the given files when the project calculates code biomarkers; files that can't be read
;; from its repositories are left out.
(defn score-when-configured [_context {:keys [calculate-code-biomarkers] :as project} file-names]
  (when calculate-code-biomarkers
    (keep (partial score-file project) file-names)))
