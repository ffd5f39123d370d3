;; Stand-in for memento's memento.config (not served by Maven Central or Debian): the keys and
;; values of a cache configuration map.
(ns memento.config
  (:refer-clojure :exclude [type]))

(def type :memento/type)
(def caffeine :memento/caffeine)
(def none :memento/none)
(def cache :memento/cache)
(def key-fn* :memento/key-fn*)
(def ttl :memento/ttl)
(def fade :memento/fade)
(def size< :memento/size<)
(def tags :memento/tags)
(def ret-ex-fn :memento/ret-ex-fn)
