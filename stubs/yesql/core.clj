;; Stand-in for yesql's yesql.core (not served by Maven Central or Debian): turns the `-- name:`
;; blocks of a SQL file on the classpath into functions that run through clojure.java.jdbc with the
;; caller's {:connection db-spec}. `:param` placeholders take their values from the first argument.
;; A name ending in `<!` inserts and returns the generated keys, one ending in `!` executes and
;; returns the update count, any other queries, passing :row-fn on to jdbc/query.
(ns yesql.core
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as string]))

(defn- parse-queries
  [sql-file]
  (for [block (rest (string/split (slurp (io/resource sql-file)) #"(?m)^--\s*name:\s*"))
        :let [[query-name & lines] (string/split-lines block)
              [doc-lines sql-lines] (split-with #(string/starts-with? (string/trim %) "--") lines)]]
    {:name (string/trim query-name)
     :doc  (string/join "\n" (map #(string/replace % #"^\s*--\s?" "") doc-lines))
     :sql  (string/trim (string/join "\n" sql-lines))}))

(defn- sql-and-params
  [sql params]
  (let [values (atom [])
        statement (string/replace sql #"(?<![:\w]):([a-zA-Z][\w-]*)"
                                  (fn [[_ k]]
                                    (swap! values conj (get params (keyword k)))
                                    "?"))]
    (into [statement] @values)))

(defn- query-fn
  [{:keys [name sql]}]
  (fn run
    ([params] (run params {}))
    ([params {:keys [connection] :as options}]
     (let [statement (sql-and-params sql params)]
       (cond (string/ends-with? name "<!") (jdbc/db-do-prepared-return-keys connection statement)
             (string/ends-with? name "!") (first (jdbc/execute! connection statement))
             :else (jdbc/query connection statement (select-keys options [:row-fn])))))))

(defmacro defqueries
  [sql-file]
  `(doseq [query# (#'parse-queries ~sql-file)]
     (intern *ns* (with-meta (symbol (:name query#)) {:doc (:doc query#)}) (#'query-fn query#))))

(defmacro defquery
  [fn-name sql-file]
  `(def ~fn-name (#'query-fn (assoc (first (#'parse-queries ~sql-file)) :name ~(name fn-name)))))
