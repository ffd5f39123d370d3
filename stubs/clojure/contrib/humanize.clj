;; Stand-in for clojure-humanize's clojure.contrib.humanize (not served by Maven Central or Debian):
;; a duration in milliseconds as words, e.g. "2 days, 3 hours".
(ns clojure.contrib.humanize
  (:require [clojure.string :as string]))

(def ^:private units [["year" 31536000000] ["month" 2592000000] ["week" 604800000] ["day" 86400000]
                      ["hour" 3600000] ["minute" 60000] ["second" 1000]])

(defn duration
  [ms]
  (let [parts (second (reduce (fn [[left parts] [unit size]]
                                (let [n (quot left size)]
                                  [(- left (* n size)) (if (pos? n) (conj parts (str n " " unit (when (> n 1) "s"))) parts)]))
                              [(long ms) []] units))]
    (if (seq parts) (string/join ", " (take 2 parts)) "less than a second")))
