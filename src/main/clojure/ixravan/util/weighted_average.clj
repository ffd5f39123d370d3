;; Weighted shares of code health problems.
(ns ixravan.util.weighted-average)

(defn by-negative-contributions
  "Adds :negative-contribution to each {:score :loc}: its share of the total lines-weighted
   distance from a perfect score of 10, so the shares sum to 1 (all 0 when nothing is below 10)."
  [spots]
  (let [negative #(* (:loc %) (- 10.0 (:score %)))
        total (reduce + (map negative spots))]
    ;; E.g. 100 lines at score 8 and 50 lines at score 6 both weigh 200, so each spot gets 0.5.
    (map #(assoc % :negative-contribution (if (pos? total) (/ (negative %) total) 0.0)) spots)))
