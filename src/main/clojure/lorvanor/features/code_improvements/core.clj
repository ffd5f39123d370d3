;; Links stored code improvements to the analysis. Improvements are taken from an analysis result,
;; classified by ml/predict and written per project, then read back by project or by type and
;; language. Each database call uses db/persistent-connection. Reads by type can fall back to
;; handcrafted proposals. Stored improvements can also be deleted or turned into recheck info.
(ns lorvanor.features.code-improvements.core
  (:require [lorvanor.config :as config]
            [lorvanor.features.code-improvements.ml :as ml]
            [lorvanor.database.db :as db]
            [lorvanor.features.code-improvements.code-improvements-db :as improvements-db]
            [ixravan.features.refactorings.core :as refactorings]
            [taoensso.timbre :as log]))

(defn code-improvements-by-project
  [project-id]
  (improvements-db/code-improvements-by-project (db/persistent-connection) project-id))

(defn code-improvements-by-project-and-type
  [project-id improvement-type language]
  (let [improvements (improvements-db/code-improvements-by-project-and-type
                      (db/persistent-connection)
                      project-id
                      improvement-type
                      language)]
    ;; Fall back to "handcrafted refactoring proposals" in case we don't have
    ;; any real improvements stored yet. We also support disabling the mining of
    ;; code improvements; in this case, we only ever want to serve the fallback proposals.
    (if (or (empty? improvements)
            ;; Mining disabled:
            (not (config/ff-on? :enable-mine-code-improvements)))
      ;; The fallback is chosen only by improvement type and language, so project-id has no effect
      ;; on what is served here.
      (refactorings/handcrafted-fallbacks {:improvement-type improvement-type
                                           :language language})
      improvements)))

(defn delete-old-improvements
  "Delete old improvements for a specific project.
  It is necessary to remove old improvements that may no longer qualify as an improvement
  due to logic changes in the analysis lib."
  [project-id]
  (improvements-db/delete-code-improvements (db/persistent-connection) project-id))

(defn add-improvements-from-analysis
  [project-id result-path]
  ;; Steps run in order: extract from the result at result-path, classify, then store; added is the
  ;; count returned by the store.
  (let [improvements (refactorings/get-code-improvements-from-analysis-result project-id result-path)
        classified (ml/predict improvements)
        added (improvements-db/update-code-improvements-for-project (db/persistent-connection) project-id classified)]
    ;; The function returns nil because logging is its last form.
    (log/debugf "Added %d improvements to db" added)))

(defn improvements-to-recheck
  "Return all code improvements that should be rechecked by the analysis.
  This is useful to verify that something is still an improvement even
  when after bug fixes in the analysis lib."
  [project-id]
  (let [improvements (improvements-db/code-improvements-by-project (db/persistent-connection) project-id)]
    ;; The query runs right away, but map is lazy, so recheck info is built only when the caller
    ;; consumes the sequence.
    (map refactorings/improvement->recheck-info improvements)))
