;; Traces the syntax errors that a PersistentParseErrorListener collected while parsing a file.
(ns hotspots-x-ray.diagnostics.parse-errors
  (:require [taoensso.timbre :as log]))

(defn trace-potential-errors
  [file-path error-listener]
  (doseq [e (.getErrors error-listener)]
    (log/trace "Parse error in " (str file-path) ": " e)))
