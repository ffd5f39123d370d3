;; The service's database: an embedded H2 database at the config's :database-url. The connection is
;; opened once per process and the schema (lorvanor/database/schema.sql) is created when it first
;; opens.
(ns lorvanor.database.db
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as string]
            [lorvanor.config :as config])
  (:import (java.sql Clob SQLException)
           (java.text SimpleDateFormat)))

;; Splits the schema at a semicolon followed by a line break, skips pieces that are blank once
;; full-line -- comments are removed, and runs the rest in file order. It returns db-spec so the
;; caller can thread it on.
(defn- create-schema!
  [db-spec]
  ;; A semicolon that isn't followed by a line break doesn't split, so each statement must end with
  ;; ; at the end of its line.
  (doseq [statement (string/split (slurp (io/resource "lorvanor/database/schema.sql")) #";\s*\n")
          :when (not (string/blank? (string/replace statement #"(?m)^--.*$" "")))]
    (jdbc/execute! db-spec [statement]))
  db-spec)

(def ^:private connection
  ;; The delay opens one JDBC connection on first deref and stores it under :connection, so the
  ;; schema runs once and every caller of persistent-connection shares that connection.
  (delay (let [db-spec {:connection-uri (:database-url config/env)}]
           (create-schema! (assoc db-spec :connection (jdbc/get-connection db-spec))))))

(defn persistent-connection
  []
  @connection)

(defn transactional-query
  "Runs (query-fn {:connection tx}) in one transaction and calls (row-fn tx row) on each of its rows."
  [db-spec query-fn row-fn]
  (jdbc/with-db-transaction [tx db-spec]
    ;; mapv reads every row while the transaction is still open. row-fn also gets tx, so any
    ;; queries it runs join the same transaction.
    (mapv (partial row-fn tx) (query-fn {:connection tx}))))

(defn auto-generated-key-from
  "The generated key of an insert's result, e.g. 7 from {:id 7}."
  [insert-result]
  ;; A map result gives its first value, which is only meaningful for a single-key map; any other
  ;; value is returned unchanged.
  (if (map? insert-result) (first (vals insert-result)) insert-result))

(defn declob
  [v]
  (if (instance? Clob v)
    ;; Reads the whole Clob into a string and closes the reader; values that aren't Clobs pass
    ;; through unchanged.
    (with-open [r (.getCharacterStream ^Clob v)] (slurp r))
    v))

(defn duplicate-entry-err?
  [^SQLException e]
  ;; 23505 is the SQL standard state for a unique constraint violation.
  (= "23505" (.getSQLState e)))

(def ^:private sql-date-format "yyyy-MM-dd")

(defn sql-date->string
  [^java.sql.Date d]
  ;; A new SimpleDateFormat on each call, because that class isn't thread-safe; nil gives nil.
  (some->> d (.format (SimpleDateFormat. sql-date-format))))

(defn string->sql-date
  [s]
  ;; Parses in the JVM's default time zone and wraps the epoch millis in a java.sql.Date; nil gives
  ;; nil, and a malformed string throws ParseException.
  (some->> s (.parse (SimpleDateFormat. sql-date-format)) .getTime (java.sql.Date.)))
