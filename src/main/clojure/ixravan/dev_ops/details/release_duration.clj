;; Durations between release related points in time.
(ns ixravan.dev-ops.details.release-duration
  (:require [clj-time.coerce :as tcc]
            [taoensso.timbre :as log]))

;; Both points are converted with clj-time's to-long into epoch milliseconds before subtracting.
(defn ms-duration-between
  "Milliseconds from `start` to `end`; 0, with a warning naming `description`, when `end` is earlier."
  [description start end]
  (let [ms (- (tcc/to-long end) (tcc/to-long start))]
    (if (neg? ms)
      (do (log/warnf "%s: end %s is before start %s" description end start)
          0)
      ms)))

(defn ->minutes [ms]
  ;; Rounds to the nearest whole minute, e.g. 90000 ms is 1.5 and gives 2.
  (Math/round (/ ms 60000.0)))
