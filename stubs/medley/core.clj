;; Stand-in for medley.core: Debian's medley 1.0.0 lacks index-by and map-kv-vals,
;; so this holds the members the code calls, as plain Clojure.
(ns medley.core)

(defn find-first [pred coll]
  (reduce (fn [_ x] (when (pred x) (reduced x))) nil coll))

(defn assoc-some
  ([m k v] (if (nil? v) m (assoc m k v)))
  ([m k v & kvs] (reduce (fn [m [k v]] (assoc-some m k v)) (assoc-some m k v) (partition 2 kvs))))

(defn distinct-by [f coll]
  (let [seen (volatile! #{})]
    (filter (fn [x] (let [k (f x)] (when-not (@seen k) (vswap! seen conj k)))) coll)))

(defn map-keys [f m] (into (empty m) (map (fn [[k v]] [(f k) v])) m))

(defn map-vals [f m] (into (empty m) (map (fn [[k v]] [k (f v)])) m))

(defn map-kv-vals [f m] (into (empty m) (map (fn [[k v]] [k (f k v)])) m))

(defn index-by [f coll] (into {} (map (juxt f identity)) coll))
