;; Logs each reported error or warning through timbre and appends it as an entry to a JSON error
;; log under the analysis path. report logs the message, then persist-to-file builds the entry and
;; passes it to with-lock-persist-to-file, which reads the whole file, appends the entry and
;; rewrites it while holding a lock. reported-errors reads the same file back.
(ns ixravan.errors.reporting-policy
  (:require [taoensso.timbre :as log]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.concurrent :refer [singleton]]
            [clojure.java.io :as io]
            [ixravan.util.json :as json]
            [clj-time.core :as tc]
            [evolutionary-metrics.trends.dates :as dates]))

;; Internal support to collect and persist errors

(def ^:private error-category "ERROR")
(def ^:private warning-category "WARNING")
(def ^:private category-mapping {:error error-category :warn warning-category})

(defn- ->error-log-entry [category {:keys [description remedy stack-trace] :as _details}]
  (let [description-text (or description "No description provided") ; ensure we have a useful value
        remedy (or remedy
                   ;; A nil or empty description gets the bug-report remedy; otherwise a missing
                   ;; remedy becomes an empty string.
                   (if (empty? description)
                     "Report as a bug to IxraVan", ""))
        stack-trace (or stack-trace "")]
    {:description description-text
     :remedy remedy
     :details stack-trace
     :timestamp (dates/date-time->string (tc/now))
     :category category}))

(defn- known-errors-from
  "Read known errors from file - call only with lock taken!"
  [destination]
  (if
   (.exists (io/as-file destination))
    (json/read destination)
    []))

(defn- error-log-lock
  "The one lock object for the error log at `destination`, shared by its writers and readers."
  [destination]
  (singleton [::error-log destination] (fn [] (Object.))))

(defn- with-lock-persist-to-file
  "Persisting errors to file must be thread safe.
   Use a local lock and make sure everything is:
   - realized before taking the lock,
   - persisted when releasing the lock"
  [analysis-path-fn log-entry]
  (let [destination (analysis-path-fn paths/analysis-error-log-json)
        realized-log-entry (doall log-entry)
        lock (error-log-lock destination)]
    (locking lock
      ;; The read, append and write all happen under the lock; if they ran outside it, concurrent
      ;; writers could overwrite each other's entries.
      (let [known-errors (known-errors-from destination)
            updated-errors (conj known-errors realized-log-entry)]
        (json/write updated-errors destination)
        updated-errors))))

(defn reported-errors [analysis-path-fn]
  ;; Returns an empty vector when no log file exists yet. Reads under the writers' lock, so a
  ;; rewrite in progress is never read half done.
  (let [destination (analysis-path-fn paths/analysis-error-log-json)]
    (locking (error-log-lock destination)
      (known-errors-from destination))))

(defn- persist-to-file [{:keys [analysis-path-fn] :as _context} category {:keys [description] :as details}]
  (if analysis-path-fn
    (try
      (with-lock-persist-to-file analysis-path-fn (->error-log-entry category details))
      ;; A persistence failure is logged instead of thrown, so report does not throw because of the
      ;; file write.
      (catch Throwable e (log/error e "Failed to persist the reported error: " description)))
    (log/error "Missing internal destination for detailed error log -- report to IxraVan!")))

(defn report [context {:keys [description stack-trace] :as details} level]
  (if stack-trace
    (log/logp level stack-trace description)
    (log/logp level description))

  ;; The level keyword picks the category: :error gives "ERROR" and :warn gives "WARNING".
  (persist-to-file context (level category-mapping) details))

(defn report-error [context details] (report context details :error))
(defn report-warning [context details] (report context details :warn))
