;; Versioning of analysis results; required for loading only.
(ns ixravan.analysis.versioning)
