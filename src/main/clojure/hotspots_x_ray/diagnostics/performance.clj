;; Performance diagnostics for the parsers. Its callers time their work inline and call no member
;; of this namespace yet.
(ns hotspots-x-ray.diagnostics.performance)
