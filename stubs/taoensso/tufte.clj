;; Stand-in for the tufte profiling library (not served by Maven Central or Debian):
;; only defnp, which defines the function as defn does; no profiling data is kept.
(ns taoensso.tufte)

(defmacro defnp [name & body]
  `(defn ~name ~@body))
