;; The step timer records how long each named step takes under an analysis path.
;; `estimate-time-left-for` compares the current run's completed steps with a previous run to give
;; time left and a percentage. A fake clock advances a fixed amount on every read, so each step
;; lasts 10 seconds.
(ns ixravan.analysis.timed-analysis-progress-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.analysis.timed-analysis-progress :as p]))

(deftest steps-are-timed-and-the-time-left-estimated-from-a-previous-analysis
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        previous (partial paths/make-analysis-path-to (str dir "/previous"))
        current (partial paths/make-analysis-path-to (str dir "/current"))
        clock (atom 0)
        tick (fn [] (swap! clock + 10000000000))]
    (try
      (let [old (p/make-step-timer-for previous tick)]
        (p/with-timer old "mine" :mined)
        (p/with-timer old "score" :scored)
        (p/with-timer old "report" :reported))
      ;; Only the first step runs now, and `with-timer` returns the step's value.
      (let [now (p/make-step-timer-for current tick)]
        (is (= :mined (p/with-timer now "mine" :mined))))
      ;; The previous run took 3 × 10 = 30 s. One step is done, leaving 20 s, and 10 / 30 rounds
      ;; down to 33 percent.
      (is (= {:total-steps 3 :total-time-secs 30 :completed-steps 1 :completed-steps-time-secs 10
              :remaining-time-secs 20 :progress-percentage 33}
             (p/estimate-time-left-for current previous)))
      ;; Deleting in reverse removes files before the directories that hold them.
      (finally (run! #(.delete %) (reverse (file-seq (java.io.File. dir))))))))
