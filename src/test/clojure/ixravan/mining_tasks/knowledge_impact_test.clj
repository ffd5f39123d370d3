;; Knowledge impact per ticket and file.
(ns ixravan.mining-tasks.knowledge-impact-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.mining-tasks.knowledge-impact :as knowledge-impact]))

(deftest knowledge-with-impact-by-file
  (let [rows (knowledge-impact/knowledge-with-impact-by-file
              {:commits-mapped-to-tickets [{:entity "src/a.clj" :author "ann" :date "2026-01-10" :ticket-id "T-1" :loc-added "12"}
                                           {:entity "src/a.clj" :author "bob" :date "2026-05-10" :ticket-id "T-2" :loc-added "3"}
                                           {:entity "src/b.clj" :author "ann" :date "2026-05-11" :ticket-id "T-2" :loc-added "3"}]
               :issues-per-file-stats [{:entity-name "src/a.clj" :issue "T-1" :cycle-time 60}
                                       {:entity-name "src/a.clj" :issue "T-2" :cycle-time 30}
                                       {:entity-name "src/b.clj" :issue "T-2" :cycle-time 30}]
               :author->first-contrib-date {"ann" "2026-01-10" "bob" "2026-03-10"}
               :defect? #{"T-2"}
               :ownership [{:entity "src/a.clj" :author "ann" :added-ownership 0.8}]
               :code-health [{:name "src/a.clj" :now "7.5"} {:name "src/b.clj" :now ""}]})]
    ;; T-1 falls in ann's first contribution month, so it has 0 contributing months and her 0.8
    ;; ownership. T-2 is bob's, two months after his first contribution; he has no ownership row
    ;; and T-2 is in the defect set.
    (is (= [["T-1" false 60 0 0.8 7.5 "Clojure"] ["T-2" true 30 2 0.0 7.5 "Clojure"]]
           (map (juxt :ticket-id :bug-fix :lead-time-minutes :contributing-months :module-ownership :code-health :programming-language)
                rows)))
    ;; Bob's 2 months normalise to 0.5 here, and ann's 0 to 0.0.
    (is (= [0.0 0.5] (map :contributing-months-relative-norm rows)))
    ;; Only two rows come back, both carrying src/a.clj's 7.5, so the src/b.clj commit with an
    ;; empty code health adds no row. The file name is not exposed under :module.
    (is (not-any? #(= "src/a.clj" (:module %)) rows))))
