;; Checks whether a function body uses a field. In PHP, "$count" matches `$this->count` but not the
;; longer `$this->counter`. In Rust, `self.p1` counts only when the function's type prefix matches
;; the field's.
(ns hotspots-x-ray.recommendations.cohesion-by-language.php-cohesion-properties-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.cohesion-by-language.php-cohesion-properties :as php]
            [hotspots-x-ray.recommendations.cohesion-by-language.rust-cohesion-properties :as rust]))

(deftest field-references-in-function-bodies
  (is (php/php-reference-to? "$count" {:body "{ return $this->count + 1; }"}))
  (is (php/php-reference-to? "count" {:body "{ count = 1; }"}))
  (is (nil? (php/php-reference-to? "$count" {:body "{ return $this->counter; }"})))
  (is (some? (rust/rust-reference-to? "Rectangle.p1" {:name "Rectangle.area" :body "{ self.p1.x }"})))
  (is (nil? (rust/rust-reference-to? "Rectangle.p1" {:name "Circle.area" :body "{ self.p1.x }"}))))
