;; Wraps the memento caching library for the rest of the program. ttl, fade and size< build
;; Caffeine cache configs, and memo applies a config to a function var. memo-scoped tags a var with
;; ::scoped so that with-scoped-cache can give it a fresh cache for one dynamic scope on the
;; current thread. Cache configs built here all pass cuc/memento-timeout as the ret-ex-fn.
(ns ^{:doc "This ns encapsulates memento usage."} ixravan.cache.core
  (:require [ixravan.cache.file-cache :as file-cache]
            [ixravan.util.concurrent :as cuc]
            [memento.base :as b]
            [memento.core :as m]
            [memento.config :as mc]))

(defmacro with-file-cache [input-cache-path cache-output-path tag & body]
  `(file-cache/with-cache ~input-cache-path ~cache-output-path ~tag (fn [] ~@body)))

(defn with-scoped-cache* [body-fn]
  ;; A new Caffeine cache is made on every call, so each scope starts empty and its entries are
  ;; dropped when the scope ends.
  (let [c (m/create {mc/type mc/caffeine})]
    ;; Scoped caches that are currently disabled get the fresh cache for the duration of body-fn
    (push-thread-bindings
      {#'memento.mount/*caches*
       ;; Only mounts registered under ::scoped are visited; the [] default means nothing is
       ;; replaced when no var has that tag.
       (memento.mount/update-existing memento.mount/*caches* (get @memento.mount/tags ::scoped [])
                                      (fn [p]
                                        ;; Only mounts whose type is mc/none are swapped, so a
                                        ;; scoped fn that already has a real cache keeps it.
                                        (if (= mc/none (mc/type (b/conf p)))
                                          c
                                          p)))})
    ;; The finally pops the binding even if body-fn throws, keeping push and pop paired on this
    ;; thread.
    (try
      (body-fn)
      (finally (pop-thread-bindings)))))

(defmacro with-scoped-cache [& body]
  `(with-scoped-cache* (fn [] ~@body)))

(def conf mc/cache)

(defn ttl
  "Caffeine cache that is time-limited, the time parameter can be number of seconds
  or a duration vector as describe in memento docs"
  [time key-fn*]
  {mc/type mc/caffeine
   mc/key-fn* key-fn*
   mc/ttl time
   mc/ret-ex-fn cuc/memento-timeout})

(defn fade
  "Caffeine cache that expires set amount of time after reading, the time parameter can be number of seconds
  or a duration vector as describe in memento docs"
  [time key-fn*]
  {mc/type mc/caffeine
   mc/key-fn* key-fn*
   mc/fade time
   mc/ret-ex-fn cuc/memento-timeout})

(defn size<
  "Caffeine cache that is size limited."
  [size key-fn*]
  {mc/type mc/caffeine
   mc/key-fn* key-fn*
   mc/size< size
   mc/ret-ex-fn cuc/memento-timeout})

(defn memo
  "Rebinds a fn var to a memoized version.
   The key-fn should have the same signature as the fn.
   Qualified tags in this ns should be used."
  ([fn-var]
   (m/memo fn-var))
  ([fn-var tag key-fn*]
   (m/memo fn-var
           {mc/tags tag
            mc/key-fn* key-fn*
            mc/ret-ex-fn cuc/memento-timeout})))

(defn memo-scoped
  "Rebinds a fn var to a version that will be memoized during 
   a context wrapped in with-scoped-cache. 
   This is useful for fns that are guaranteed to be referentially transparent 
   during such a context, like git calls during an analysis run"
  ;; The ::scoped tag is what lets with-scoped-cache find this var's mount.
  ([fn-var]
   (m/memo fn-var ::scoped))
  ([fn-var key-fn*]
   (m/memo fn-var
           {mc/tags ::scoped
            mc/key-fn* key-fn*
            mc/ret-ex-fn cuc/memento-timeout})))

(def invalidate m/memo-clear!)

(defn do-not-cache
  "Tell the Cache not to cache this particular value."
  ;; With no argument, a nil result is marked as not to be cached.
  ([] (do-not-cache nil))
  ([v] (m/do-not-cache v)))

(defn with-tag-id
  "Add tag + id to fn result."
  [v tag id]
  (m/with-tag-id v tag id))

(defn with-tags
  "Add tags to cache config"
  [m tags]
  ;; This replaces any tags already in the config instead of adding to them.
  (assoc m mc/tags tags))

(def invalidate-tag m/memo-clear-tag!)

(def memo-clear! m/memo-clear!)
