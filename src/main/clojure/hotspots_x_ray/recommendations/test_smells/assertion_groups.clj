;; Test smells found in groups of consecutive assertions: many large assertion blocks and
;; duplicated assertion blocks. Both checks read the :assertions statistics of a test file.
(ns hotspots-x-ray.recommendations.test-smells.assertion-groups)

(defn- n-large-assertion-blocks
  ;; Older statistics give the count; otherwise count the listed blocks that have more
  ;; consecutive assert statements than the threshold.
  [{:keys [max-consecutive-assertion-statements]}
   {:keys [n-large-assertion-blocks fns-with-large-assertion-blocks]}]
  (or n-large-assertion-blocks
      (->> fns-with-large-assertion-blocks
           (mapcat :large-assertion-blocks)
           (filter #(> % (or max-consecutive-assertion-statements 0)))
           count)))

(defn large-assertion-blocks?
  "True when the tests have at least :many-large-assertion-blocks blocks of consecutive asserts."
  [{:keys [many-large-assertion-blocks] :as ths} {:keys [assertions] :as _details}]
  (boolean (and assertions many-large-assertion-blocks
                (>= (n-large-assertion-blocks ths assertions) many-large-assertion-blocks))))

(defn duplicated-assertion-blocks?
  "True when any test repeats an assertion block. Older statistics only name the single test
   with the most duplicated asserts."
  [_ths {:keys [assertions] :as _details}]
  (let [{:keys [fns-with-duplicated-assertions test-with-many-duplicated-asserts]} assertions]
    (boolean (or (seq fns-with-duplicated-assertions)
                 (and (nil? fns-with-duplicated-assertions)
                      (:name test-with-many-duplicated-asserts))))))
