;; Stand-in for duct's duct.core.env (not served by Maven Central or Debian): the dynamic lookup
;; that #duct/env config values go through, by default the process environment.
(ns duct.core.env)

(def ^:dynamic *env* (into {} (System/getenv)))
