;; Renders status badges as SVG strings. It checks the formatted value, the status color,
;; conformance to the content spec, and that an out-of-range score throws.
(ns ixravan.presentation.status-badges-test
  (:require [clojure.spec.alpha :as s]
            [clojure.test :refer [deftest is]]
            [ixravan.presentation.specs :as specs]
            [ixravan.presentation.status-badges :as b]))

(deftest badges-show-the-formatted-value-in-the-status-color
  ;; 8.614 is shown with two decimals, as 8.61.
  (let [svg (b/hotspot-code-health {:biomarkercurrent "8.614"})]
    (is (re-find #">8.61<" svg))
    (is (re-find #"#5DC738" svg)))
  (is (re-find #"#D86854" (b/average-code-health {:full-code-health-average-now "2.18"})))
  ;; A 25% knowledge loss is shown as 75% mastery.
  (is (re-find #">75%<" (b/system-mastery {:knowledgelosspercentage "25"})))
  (let [svg (b/missed-goals {:missed-goals 2 :total-goals 7})]
    (is (re-find #">2/7<" svg))
    (is (s/valid? ::specs/pseudo-svg-content svg)))
  ;; A score of 11 is rejected with an ExceptionInfo.
  (is (thrown? clojure.lang.ExceptionInfo (b/code-health {:biomarkercurrent "11"}))))
