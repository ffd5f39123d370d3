;; Stand-in for flatland/useful's flatland.useful.fn (Clojars only, not Maven Central or Debian):
;; fix applies the transform of the first predicate/transform pair whose predicate holds, and
;; given does the same with forms threaded like ->.
(ns flatland.useful.fn)

(defn fix
  "(fix x pred f) is (f x) when (pred x), else x. Further pred/f pairs are tried in order, and a
  last lone function is applied when no predicate holds."
  [x & clauses]
  (loop [[pred f & more :as clauses] clauses]
    (cond (empty? clauses) x
          (= 1 (count clauses)) (pred x)
          (pred x) (f x)
          :else (recur more))))

(defmacro given
  "Like fix, with each transform a form that x is threaded into as by ->."
  [x & clauses]
  (let [n (count clauses)]
    `(fix ~x ~@(map-indexed (fn [i c]
                              (if (or (odd? i) (and (odd? n) (= i (dec n))))
                                `(fn [v#] (-> v# ~c))
                                c))
                            clauses))))
