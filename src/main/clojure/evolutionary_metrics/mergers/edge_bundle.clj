;; Groups coupled pairs by their first entity into nodes with the entities they depend on.
(ns evolutionary-metrics.mergers.edge-bundle)

(defn as-dependencies-by-node-v2 [couples]
  (let [by-node (group-by :p1 couples)
        names (distinct (mapcat (juxt :p1 :p2) couples))]
    (mapv (fn [n]
            {:name n
             :dependencies (mapv #(-> % (dissoc :p1) (assoc :name (:p2 %)) (dissoc :p2)) (get by-node n))})
          names)))
