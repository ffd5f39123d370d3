;; Turns the code health markers of a file into recommendations a human reads: one per finding of
;; the marker's :review, titled by its penalty type and described through the describe methods of
;; the descriptions namespaces (the finding's own change descriptions where a type has none).
(ns hotspots-x-ray.recommendations.code-health-interpretations
  (:require [clojure.string :as str]
            [hotspots-x-ray.recommendations.code-health.descriptions.delta-description-multi-protocol :refer [describe]]
            [hotspots-x-ray.recommendations.code-health.descriptions.bumpy-roads]
            [hotspots-x-ray.recommendations.code-health.descriptions.complex-conditional]
            [hotspots-x-ray.recommendations.code-health.descriptions.complex-methods]
            [hotspots-x-ray.recommendations.code-health.descriptions.long-functions]
            [hotspots-x-ray.recommendations.code-health.descriptions.nested-logic]
            [hotspots-x-ray.recommendations.code-health.descriptions.overall-code-complexity]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as languages]
            [ixravan.extensions.virtual-code-reviewer-extension :as vcr]))

(def filename->language languages/filename->language)

(defn- interpret-finding [file-name {:keys [category threshold change-details]}]
  (let [{:keys [line-number locations]} (first change-details)
        line-number (or line-number (:start-line (first locations)))]
    (merge {:title category
            :description (str/join " " (map :description change-details))}
           (when (contains? (methods describe) category)
             (describe {:category category :file-name file-name :threshold threshold :value threshold}))
           (when line-number {:line-number line-number}))))

(defn interpret-for-a-human [_context {:keys [name review] :as _markers}]
  (mapv (partial interpret-finding name) review))

;; The recommendations of the markers, each linked to its place in the source when it has a line,
;; followed by those that the virtual code reviewer extensions give for the file.
(defn code-review-ui-recommendations-for [context source-code-url-fn markers extensions hotspot-name]
  (concat (map (fn [r] (assoc r :source-code-url (source-code-url-fn r)))
               (interpret-for-a-human context markers))
          (mapcat #(vcr/recommendations % hotspot-name) extensions)))
