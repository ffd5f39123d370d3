;; Stand-in for memento's memento.mount (not served by Maven Central or Debian): which cache each
;; memoized function (its mount point) uses, and the mount points of each tag.
(ns memento.mount)

(def ^:dynamic *caches* {})

(def tags (atom {}))

(defn update-existing
  "Applies f to the values of m under the keys ks that m holds."
  [m ks f]
  (reduce (fn [m k] (if (contains? m k) (update m k f) m)) m ks))
