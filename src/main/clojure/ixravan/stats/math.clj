;; Descriptive statistics over seqs of numbers.
(ns ixravan.stats.math)

(defn- mean [xs]
  ;; An empty seq gives 0.0 instead of dividing by zero.
  (if (seq xs) (/ (reduce + xs) (double (count xs))) 0.0))

(defn- sd [xs]
  (let [m (mean xs)]
    ;; Population standard deviation (divides by n), e.g. [2 4] has mean 3 and sd 1.0.
    (Math/sqrt (mean (map #(Math/pow (- % m) 2) xs)))))

(defn- quantile
  "Linear interpolation between the closest ranks; 0 for no values."
  [sorted q]
  (if (empty? sorted)
    0
    ;; pos maps q onto indices 0 to n-1. With 5 values, q 0.25 gives pos 1.0, which is the second
    ;; value; q 0.1 gives pos 0.4, which lies 40% of the way from the first value to the second.
    (let [pos (* q (dec (count sorted)))
          lo (long (Math/floor pos))
          hi (long (Math/ceil pos))]
      (+ (nth sorted lo) (* (- pos lo) (- (nth sorted hi) (nth sorted lo)))))))

(defn stats-for [xs]
  {:mean (mean xs)
   :sd (sd xs)})

(defn stats-with-quantiles-for [xs]
  (let [sorted (vec (sort xs))]
    (assoc (stats-for xs)
           :median (quantile sorted 0.5)
           :lower-quantile (quantile sorted 0.1)
           :lower-center-quantile (quantile sorted 0.25)
           :upper-center-quantile (quantile sorted 0.75)
           :upper-quantile (quantile sorted 0.9))))

(defn outlier-cutoff-values
  "Tukey fences: values outside Q1 - k*IQR and Q3 + k*IQR are outliers."
  [{:keys [outlier-multiple]} xs]
  ;; E.g. Q1 2, Q3 6 and multiple 1.5 give an IQR of 4 and fences of -4 and 12.
  (let [sorted (vec (sort xs))
        q1 (quantile sorted 0.25)
        q3 (quantile sorted 0.75)
        iqr (- q3 q1)]
    {:lower-outlier (- q1 (* outlier-multiple iqr))
     :upper-outlier (+ q3 (* outlier-multiple iqr))}))
