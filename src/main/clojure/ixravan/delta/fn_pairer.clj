;; Pairs the functions of an old and a new version of a file so that their metrics can be compared.
;; Functions are matched on :name; functions that share a name (e.g. overloads) are matched in the
;; order they appear. A function without a counterpart is paired with nil.
(ns ixravan.delta.fn-pairer)

;; Returns [old-fn new-fn] pairs: first the old functions in their order (with their new match or
;; nil), then the new functions left without an old match, as [nil new-fn].
;; E.g. old [a b] and new [b c] give [[a nil] [b b] [nil c]].
(defn pair-fns
  [old-fns new-fns]
  (let [new-by-name (group-by :name new-fns)
        n-old-by-name (frequencies (map :name old-fns))
        old-pairs (first
                   (reduce (fn [[pairs seen] {:keys [name] :as old-fn}]
                             [(conj pairs [old-fn (get-in new-by-name [name (get seen name 0)])])
                              (update seen name (fnil inc 0))])
                           [[] {}]
                           old-fns))
        ;; The first n new functions of a name were taken by the n old functions of that name.
        new-only (first
                  (reduce (fn [[unmatched seen] {:keys [name] :as new-fn}]
                            [(if (< (get seen name 0) (get n-old-by-name name 0))
                               unmatched
                               (conj unmatched [nil new-fn]))
                             (update seen name (fnil inc 0))])
                          [[] {}]
                          new-fns))]
    (into old-pairs new-only)))
