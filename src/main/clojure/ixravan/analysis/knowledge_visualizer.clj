;; Knowledge maps of an analysis.
(ns ixravan.analysis.knowledge-visualizer)

;; Team name given to authors and files that belong to no configured team.
(def default-team "_unassigned_")
