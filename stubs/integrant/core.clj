;; Stand-in for integrant's integrant.core (not served by Maven Central or Debian): starts the
;; components of a config map in dependency order (#ig/ref), and halts them in reverse order.
(ns integrant.core
  (:refer-clojure :exclude [ref]))

(defrecord Ref [key])

(defn ref [k] (->Ref k))

(defmulti init-key (fn [k _] k))
(defmethod init-key :default [_ v] v)

(defmulti halt-key! (fn [k _] k))
(defmethod halt-key! :default [_ _] nil)

(defn- refs [v]
  (cond (instance? Ref v) [(:key v)]
        (coll? v) (mapcat refs v)
        :else []))

(defn- resolve-refs [system v]
  (cond (instance? Ref v) (get system (:key v))
        (map? v) (into (empty v) (map (fn [[k x]] [k (resolve-refs system x)])) v)
        (coll? v) (into (empty v) (map #(resolve-refs system %)) v)
        :else v))

(defn- start [config system k]
  (if (contains? system k)
    system
    (let [v (get config k)
          system (reduce #(start config %1 %2) system (refs v))]
      (vary-meta (assoc system k (init-key k (resolve-refs system v)))
                 update ::order (fnil conj []) k))))

(defn init
  ([config] (init config (keys config)))
  ([config ks] (reduce #(start config %1 %2) (with-meta {} {::order []}) ks)))

(defn halt! [system]
  (doseq [k (rseq (::order (meta system) []))]
    (halt-key! k (get system k))))
