;; Saves and loads code health details for each module as JSON files in a code_health_details
;; folder inside an analysis directory. Each file is named by the SHA-1 of the module's file name,
;; so nested paths become flat names.
(ns ixravan.code-health.persisted-code-health-details
  (:require [clojure.java.io :as io]
            [clj-commons.digest :as digest]
            [ixravan.util.json :as json]))

(def ^:private detailed-code-health-folder "code_health_details")

(defn code-health-details->results-file-name
  [file-name-for-module-under-analysis]
  (str (digest/sha-1 file-name-for-module-under-analysis) ".json"))

(defn- code-health-details->results-file-path
  [analysis-result-directory file-name-for-module-under-analysis]
  (format "%s/%s/%s"
          analysis-result-directory
          detailed-code-health-folder
          (code-health-details->results-file-name file-name-for-module-under-analysis)))

(defn has-persisted-code-health-details?
  "A query used to see if the given analysis has any persisted details.
   Older analyses won't have them."
  [{:keys [analysis-path] :as _context}]
  ;; This checks only that the folder exists, not that any one module has a file in it.
  (let [p (io/file analysis-path (io/file detailed-code-health-folder))]
    (.exists ^java.io.File p)))

(defn code-health-details-for
  [analysis-path file-name]
  ;; The file name must match the :name the details were saved under, or the lookup hashes to a
  ;; different file.
  (let [result-file (code-health-details->results-file-path analysis-path file-name)]
    (json/read-when-exists result-file)))

(defn persist-code-health-details-for
  [analysis-path details]
  (let [result-file (code-health-details->results-file-path analysis-path (:name details))]
    ;; This creates the code_health_details folder on the first write, so the JSON has a directory
    ;; to go into.
    (io/make-parents result-file)
    (json/write details result-file)
    details))
