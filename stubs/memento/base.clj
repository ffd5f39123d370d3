;; Stand-in for memento's memento.base (not served by Maven Central or Debian): caches and mount
;; points carry their configuration map.
(ns memento.base)

(defprotocol Configured
  (conf [this] "The cache configuration map."))
