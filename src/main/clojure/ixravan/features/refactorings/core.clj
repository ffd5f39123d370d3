;; Code improvements (refactorings mined from the history) as the analysis writes them into its
;; result directory, the handcrafted proposals bundled per improvement type and language, and the
;; part of a stored improvement that a later analysis needs to recheck it.
(ns ixravan.features.refactorings.core
  (:require [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]))

(def code-improvements-json "code_improvements.json")

(defn get-code-improvements-from-analysis-result
  "The improvements found by the analysis whose results are under `result-path`, each tagged with
  the project; none when the analysis wrote no improvements."
  [project-id result-path]
  (let [f (io/file (paths/make-analysis-path-to result-path code-improvements-json))]
    (when (.exists f)
      (map #(assoc % :project-id project-id) (json/read f)))))

(defn handcrafted-fallbacks
  "The handcrafted proposals bundled as the resource
  ixravan/refactorings/handcrafted/<improvement-type>/<language>.json, or none."
  [{:keys [improvement-type language]}]
  (if-let [r (io/resource (str "ixravan/refactorings/handcrafted/" improvement-type "/" language ".json"))]
    (json/read r)
    []))

(defn improvement->recheck-info
  [improvement]
  (select-keys improvement [:id :project-id :improvement-type :language :filename :commit-hash]))
