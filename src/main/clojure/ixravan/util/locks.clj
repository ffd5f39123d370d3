;; Read/write locks shared by name, held until closed.
(ns ixravan.util.locks
  (:require [ixravan.util.concurrent :refer [singleton]])
  (:import (java.util.concurrent.locks ReentrantReadWriteLock)))

(defn lock-singleton!
  "Takes the lock named `lock-name`: a shared (read) lock when `shared?`, otherwise the exclusive
   one. Returns an AutoCloseable that releases it."
  [lock-name shared?]
  ;; Namespacing the key with ::lock keeps lock names apart from other singleton keys, so a name
  ;; always maps to the same lock.
  (let [^ReentrantReadWriteLock rw (singleton [::lock lock-name] #(ReentrantReadWriteLock.))
        l (if shared? (.readLock rw) (.writeLock rw))]
    ;; Blocks until the lock is free. A thread may take it again, but it must close each returned
    ;; object.
    (.lock l)
    (reify java.lang.AutoCloseable
      (close [_] (.unlock l)))))
