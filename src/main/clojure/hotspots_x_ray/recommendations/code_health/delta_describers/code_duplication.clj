;; Describes how duplicated code changed between an old and a new version of a module, for
;; code-health delta reports. Duplicated functions from both versions are paired, and the pairs are
;; split into new and removed clones. Those clones become description maps, each with a change type
;; and its locations, and which maps are built depends on the change type passed in. The
;; api/change-details multimethod reaches this code for the code-duplication penalty.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.code-duplication
  (:require [clojure.set :as set]
            [clojure.string :as str]
            [ixravan.delta.fn-pairer :as fn-pairer]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]))

;; Duplicated functions without an old counterpart are new clones; those without
;; a new counterpart are removed clones, keyed by their old line range.
(defn- clone-difference-between [old-code new-code]
  ;; Each pair holds an old and a new function, and either side may be nil when a function has no
  ;; counterpart in the other version.
  (let [fn-pairs (fn-pairer/pair-fns (:fns-with-duplicated-code old-code)
                                     (:fns-with-duplicated-code new-code))]
    {:new-clones (->> fn-pairs
                      (remove first)
                      (keep second))
     :removed-clones (->> fn-pairs
                          (remove second)
                          (keep first)
                          (map #(set/rename-keys % {:start-line :start-line-before
                                                    :end-line :end-line-before})))}))

(defn clones->printable-text [clones]
  (let [sorted-names (sort (map :name clones))]
    ;; With fewer than five names, all are joined by commas. Seven names give the first four, then
    ;; "and 3 more functions". An empty input gives an empty string.
    (if (> 5 (count sorted-names))
      (str/join "," sorted-names)
      (let [clones-to-take 4]
        (str (str/join "," (take clones-to-take sorted-names))
             " and " (- (count sorted-names) clones-to-take) " more functions")))))

(defn- change-details [old-code {:keys [n-clones fns-with-duplicated-code] :as new-code} change-type]
  (let [{:keys [new-clones removed-clones]} (clone-difference-between old-code new-code)
        details-for-existing-problem (fn [] (->> [(when (seq new-clones)
                                                    {:description (str "introduced similar code in: "
                                                                       (clones->printable-text new-clones))
                                                     :change-type "degraded"
                                                     :locations (mapv #(c/->location % nil) new-clones)})
                                                  (when (seq removed-clones)
                                                    {:description (str "reduced similar code in: "
                                                                       (clones->printable-text removed-clones))
                                                     :change-type "improved"
                                                     :locations (mapv #(c/->location % nil) removed-clones)})]
                                                 ;; Drops the nil entries, so the result holds at most
                                                 ;; two maps and is empty when no clones were added or
                                                 ;; removed.
                                                 (filter some?)))]
    ;; Any other change-type matches no clause, and case throws an IllegalArgumentException.
    (case change-type
      "improved" (details-for-existing-problem)
      "degraded" (details-for-existing-problem)
      "unchanged" (details-for-existing-problem)
      "introduced" [{:description (format "The module contains %d functions with similar structure: %s"
                                          n-clones (clones->printable-text fns-with-duplicated-code))
                     :change-type change-type
                     :locations (mapv #(c/->location nil %) fns-with-duplicated-code)}]
      "fixed" [{:description "The module no longer contains too many functions with similar structure"
                :change-type change-type
                :locations (mapv #(c/->location % nil) removed-clones)}])))

;; The category argument is ignored, because dispatch already selected the code-duplication
;; penalty.
(defmethod api/change-details p/code-duplication [{:keys [old-code new-code]} _category change-type]
  (change-details old-code new-code change-type))
