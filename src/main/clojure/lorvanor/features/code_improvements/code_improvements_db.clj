;; Stores and reads a project's code-improvement records through SQL queries that yesql generates
;; from an external file. On insert, kebab-case maps become snake_case rows, the date is
;; reformatted for MySQL and the training data is encoded as JSON. On read, the same steps run in
;; reverse: CLOB columns become strings and the training data is parsed back. Replacing a project's
;; set deletes and then inserts inside one transaction, so both steps commit or roll back together.
(ns lorvanor.features.code-improvements.code-improvements-db
  (:require [lorvanor.database.db :as db]
            [camel-snake-kebab.core :as csk]
            [camel-snake-kebab.extras :as cske]
            [clj-time.format :as f]
            [clojure.java.jdbc :as jdbc]
            [ixravan.util.json :as json]
            [yesql.core :refer [defqueries]])
  (:import (java.sql SQLException)))

;;
;; Code improvements.
;;

(defqueries "lorvanor/features/code_improvements/code_improvements.sql")

(defn- iso-8601->mysql [date]
  (f/unparse (f/formatters :mysql) (f/parse date)))

(defn- from-json [d]
  ;; A NULL column stays nil instead of reaching the JSON parser.
  (when d
    (json/parse-string d)))

(defn- prepare-row
  "Transform improvement for insert into DB."
  [improvement]
  (-> (cske/transform-keys csk/->snake_case_keyword improvement)
      (update :basic_date_time iso-8601->mysql)
      ;; Training data is stored as a JSON string, and from-json in db-row->readable turns it back
      ;; into data.
      (update :training_data json/generate-string)))

(defn- db-row->readable
  [_connection row]
  ;; Keys become kebab-case only after the updates, because those updates address the snake_case
  ;; column keys.
  (cske/transform-keys csk/->kebab-case-keyword
                       (-> row
                           (update :training_data db/declob)
                           (update :diff db/declob)
                           (update :commit_title db/declob)
                           (update :commit_full_message db/declob)
                           (update :filename db/declob)
                           ;; This runs after declob because the parser needs a plain string, not a
                           ;; CLOB.
                           (update :training_data from-json))))

(defn code-improvements-by-project
  "Find all code improvements for project."
  [db-spec project-id]
  (db/transactional-query db-spec
                          (partial get-code-improvements-by-project {:project_id project-id})
                          db-row->readable))

(defn code-improvements-by-project-and-type
  "Find all code improvements for project, with a specific type and language.

  This is useful in the virtual code review, where we are looking at specific
  specific problems, for a file in a specific language."
  [db-spec project-id improvement-type language]
  (db/transactional-query db-spec
                          (partial get-code-improvements-by-project-and-type {:project_id project-id
                                                                              :improvement_type improvement-type
                                                                              :language language})
                          db-row->readable))

(defn- insert-or-ignore-code-improvement
  "Insert a single code improvements. If the same code improvement already exists, it is ignored.
  Returns the number of rows affected."
  [db-spec improvement]
  (let [row (prepare-row improvement)]
    (try
      (insert-code-improvement! row {:connection db-spec})
      ;; A duplicate-key error counts as zero rows affected. Any other SQL error propagates and
      ;; aborts the whole batch.
      (catch SQLException e
        (if (db/duplicate-entry-err? e)
          0
          (throw e))))))

(defn insert-code-improvements
  "Insert a sequence of code improvements for a project.  Returns the number of rows affected."
  [db-spec improvements]
  ;; reduce forces the lazy map, so every insert runs here on the given connection. The result is
  ;; the sum of the per-row counts.
  (reduce + (map (partial insert-or-ignore-code-improvement db-spec)
                 improvements)))

(defn delete-code-improvements
  "Delete improvements for a specific project."
  [db-spec project-id]
  (delete-code-improvements! {:project_id project-id} {:connection db-spec}))

(defn update-code-improvements-for-project
  "Deletes old improvements and inserts the new ones."
  [db-spec project-id improvements]
  ;; If an insert throws, the transaction rolls back and the earlier delete is undone.
  (jdbc/with-db-transaction [tx db-spec]
    (delete-code-improvements tx project-id)
    (insert-code-improvements tx improvements)))
