;; Checks the id spec: a digit string conforms as a non-empty string, an integer conforms as an
;; int, and a zero-padded string fails.
(ns ixravan.features.spec.commons-test
  (:require [clojure.spec.alpha :as s]
            [clojure.test :refer [deftest is]]
            [ixravan.features.spec.commons :as commons]))

(deftest ids
  (is (= [:as-not-empty-string "7"] (s/conform ::commons/id "7")))
  (is (= [:as-int 0] (s/conform ::commons/id 0)))
  (is (not (s/valid? ::commons/id "007"))))
