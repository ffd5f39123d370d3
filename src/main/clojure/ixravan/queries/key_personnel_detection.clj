;; Ownership of files by author, from the entity ownership CSV (entity, author, added, deleted).
(ns ixravan.queries.key-personnel-detection
  (:require [semantic-csv.core :as sc]))

(defn parse-entity-ownership
  "Returns a seq of {:entity :author :added-ownership}, where the ownership is the author's share
   of the lines added to the entity."
  [file-name]
  ;; :added is cast to a number so it can be summed. The same rows feed both the per-entity totals
  ;; and the shares.
  (let [rows (sc/cast-with {:added sc/->int} (sc/slurp-csv file-name))
        added-by-entity (reduce (fn [acc {:keys [entity added]}] (update acc entity (fnil + 0) added)) {} rows)]
    (map (fn [{:keys [entity author added]}]
           ;; E.g. two authors adding 30 and 10 lines to an entity get 0.75 and 0.25. An entity
           ;; with no added lines gives 0.0 to each author.
           (let [total (added-by-entity entity)]
             {:entity entity
              :author author
              :added-ownership (if (pos? total) (/ added (double total)) 0.0)}))
         rows)))
