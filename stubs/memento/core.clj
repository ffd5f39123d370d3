;; Stand-in for memento's memento.core (not served by Maven Central or Debian): memoizes a function
;; var into a Caffeine cache (ttl: expire after write, fade: expire after access, size<: maximum
;; size; type none: no caching) that memento.mount/*caches* can swap per thread.
(ns memento.core
  (:require [memento.base :as b]
            [memento.config :as mc]
            [memento.mount :as mount])
  (:import (com.github.benmanes.caffeine.cache Cache Caffeine)
           (java.time Duration)))

(defrecord NoCache [])
(defrecord DoNotCache [value])
(defrecord TaggedValue [value tag id])

(defrecord CaffeineCache [config ^Cache cache tag-ids]
  b/Configured
  (conf [_] config))

(extend-protocol b/Configured
  NoCache (conf [_] {mc/type mc/none}))

(defn- seconds [time]
  (Duration/ofSeconds (if (vector? time) (let [[n unit] time] (* n ({:s 1 :m 60 :h 3600 :d 86400} unit 1))) time)))

(defn create
  [config]
  (if (= mc/caffeine (mc/type config))
    (let [builder (Caffeine/newBuilder)]
      (some->> (mc/ttl config) seconds (.expireAfterWrite builder))
      (some->> (mc/fade config) seconds (.expireAfterAccess builder))
      (some->> (mc/size< config) long (.maximumSize builder))
      (->CaffeineCache config (.build builder) (atom {})))
    (->NoCache)))

(defn do-not-cache [v] (->DoNotCache v))

(defn with-tag-id [v tag id] (->TaggedValue v tag id))

(defn- unwrap [v] (if (or (instance? DoNotCache v) (instance? TaggedValue v)) (recur (:value v)) v))

(defn- cached-call
  [cache config f args]
  (if (instance? CaffeineCache cache)
    (let [k (if-let [key-fn (mc/key-fn* config)] (apply key-fn args) args)
          ^Cache c (:cache cache)]
      (if-let [hit (.getIfPresent c k)]
        (unwrap hit)
        (let [v (f args)]
          (when-not (instance? DoNotCache v)
            (.put c k v)
            (when (instance? TaggedValue v)
              (swap! (:tag-ids cache) update [(:tag v) (:id v)] (fnil conj #{}) k)))
          (unwrap v))))
    (unwrap (f args))))

(defn memo
  ([fn-var] (memo fn-var {}))
  ([fn-var config]
   (let [config (if (map? config) config {mc/tags config})
         mount-point (with-meta [fn-var] {:config config})
         default-cache (create config)
         f @fn-var
         ret-ex-fn (or (mc/ret-ex-fn config) identity)]
     (alter-var-root #'mount/*caches* assoc mount-point default-cache)
     (doseq [tag (let [t (mc/tags config)] (if (coll? t) t (some-> t vector)))]
       (swap! mount/tags update tag (fnil conj []) mount-point))
     (alter-var-root fn-var
                     (constantly
                      (with-meta
                        (fn [& args]
                          (try (cached-call (get mount/*caches* mount-point) config #(apply f %) args)
                               (catch Exception e (throw (ret-ex-fn e)))))
                        {::mount mount-point ::cache default-cache}))))))

(defn memo-clear!
  [fn-var]
  (some-> (::cache (meta @fn-var)) :cache (#(.invalidateAll ^Cache %))))

(defn memo-clear-tag!
  [tag id]
  (doseq [mount-point (get @mount/tags tag)
          :let [cache (get mount/*caches* mount-point)]
          :when (instance? CaffeineCache cache)]
    (.invalidateAll ^Cache (:cache cache) (get @(:tag-ids cache) [tag id]))))
