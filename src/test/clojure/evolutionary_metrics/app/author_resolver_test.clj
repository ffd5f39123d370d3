;; Checks resolve-author both through a reified resolver and with a nil resolver.
(ns evolutionary-metrics.app.author-resolver-test
  (:require [clojure.test :refer [deftest is]]
            [evolutionary-metrics.app.author-resolver :as sut]))

(deftest aliases-resolved-through-the-protocol
  (let [r (reify sut/AuthorResolver
            ;; The map is called with the old name as its default, so a name missing from the map
            ;; stays as it was.
            (-resolve-author [_ e] (update e :author {"ann" "Ann Smith"} (:author e))))]
    (is (= "Ann Smith" (:author (sut/resolve-author r {:author "ann"}))))
    ;; A nil resolver returns the entry unchanged.
    (is (= {:author "bo"} (sut/resolve-author nil {:author "bo"})))))
