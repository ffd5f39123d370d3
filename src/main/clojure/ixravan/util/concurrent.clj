;; Concurrency helpers: one shared object per key, and the exception handler of memoized fns.
(ns ixravan.util.concurrent
  (:import (java.util.concurrent ConcurrentHashMap TimeoutException)
           (java.util.function Function)))

;; defonce keeps the map, and with it every singleton, when the namespace is reloaded.
(defonce ^:private singletons (ConcurrentHashMap.))

(defn singleton
  "Returns the object made by `make-fn` the first time `k` was asked for, making it at most once."
  [k make-fn]
  ;; computeIfAbsent makes the object once per key even under concurrent calls, and other callers
  ;; for that key wait until it is made. If make-fn throws, nothing is stored.
  (.computeIfAbsent ^ConcurrentHashMap singletons k (reify Function (apply [_ _] (make-fn)))))

(defn memento-timeout
  "Exception handler of memoized fns: a timeout while waiting for another thread's computation
   of the same key is reported as such; other exceptions pass unchanged."
  [e]
  (if (instance? TimeoutException e)
    ;; The timeout is kept as the cause.
    (ex-info "Timed out waiting for a cached value" {} e)
    e))
