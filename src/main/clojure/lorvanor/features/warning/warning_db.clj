;; Stores the early warnings of an analysis (name, description and category of each) and reads
;; them back; an analysis without stored warnings reads as nil.
(ns lorvanor.features.warning.warning-db
  (:require [yesql.core :refer [defqueries]]))

(defqueries "lorvanor/features/warning/warnings.sql")

(defn insert-warnings-for-analysis!
  [db-spec analysis-id warnings]
  (doseq [{:keys [name description category]} warnings]
    (insert-warning! {:analysis_id analysis-id :name name :description description :category category}
                     {:connection db-spec})))

(defn warnings-for-analysis
  [db-spec analysis-id]
  (seq (select-warnings-by-analysis {:analysis_id analysis-id} {:connection db-spec})))
