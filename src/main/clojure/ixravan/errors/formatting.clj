;; Renders an exception as stack-trace text using timbre.
(ns ixravan.errors.formatting
  (:require [taoensso.timbre :refer [stacktrace]]))

(defn readable-stack-trace-for
  [e]
  ;; A nil exception yields an empty string.
  (if e (stacktrace e) ""))
