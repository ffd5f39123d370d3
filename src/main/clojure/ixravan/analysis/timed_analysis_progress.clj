;; Times each step of an analysis and appends its name and duration, in milliseconds and rounded
;; seconds, to a CSV file in the analysis directory. Each read and each rewrite of that file runs
;; inside a lock from locks/lock-singleton! on the file name. make-step-timer-for must run first:
;; it creates the file empty, so every new timer starts a fresh log. The estimation part compares
;; this log with the same CSV from a previous analysis to report remaining time and a percentage.
(ns ixravan.analysis.timed-analysis-progress
  (:require [semantic-csv.core :as sc]
            [ixravan.analysis.paths :as paths]
            [clojure.java.io :as io]
            [ixravan.util.locks :as locks]
            [clojure.math.numeric-tower :as math]
            [evolutionary-metrics.analysis.math :as m]
            [taoensso.timbre :as log]))

;; The clock is in nanoseconds, so the difference is divided by 1,000,000; 2,500,000 ns gives 2.5
;; ms.
(defn duration-in-msecs [start-time end-time]
  (-> (- end-time start-time)
      double
      (/ 1000000)))

;; Rounds to whole seconds, so 1500 ms gives 2.
(defn- as-seconds [ms]
  (-> (/ ms 1000)
      math/round))

(def progress-destination-file-name  paths/analysis-steps-duration-csv)

;; A missing file reads as no steps; values come back as CSV strings.
(defn progress-so-far [duration-log-file-name]
  (with-open [o (locks/lock-singleton! duration-log-file-name true)]
    (if (.exists (io/file duration-log-file-name))
      (-> (sc/slurp-csv duration-log-file-name)
          (vec))
      [])))

(defn- spit-steps-to [duration-log-file-name steps]
  (with-open [o (locks/lock-singleton! duration-log-file-name false)]
    (sc/spit-csv duration-log-file-name steps)))

;; Appends by reading every row and rewriting the whole file.
(defn- persist-in [duration-log-file-name step-name ms-duration]
  (let [prev-steps (progress-so-far duration-log-file-name)
        updated-steps (conj prev-steps {:step step-name :duration ms-duration :durationsecs (as-seconds ms-duration)})]
    (spit-steps-to duration-log-file-name updated-steps)))

(defn- create-initial-log-for [duration-log-file-name]
  (io/make-parents duration-log-file-name)
  (spit-steps-to duration-log-file-name []))

(defrecord StepTimer [duration-log-file-name clock-fn])

(defn with-timer*
  "Calculates the duration of the given expr, which is a step in the analysis pipeline.
   The information is logged to a persisten file for later inspection."
  [{:keys [duration-log-file-name clock-fn] :as _step-timer} step-name expr]
  (log/infof "Run timed step '%s'" step-name)
  ;; Stops before starting a step if the thread was interrupted; Thread/interrupted also clears the
  ;; flag.
  (when (Thread/interrupted)
    (throw (InterruptedException. "Analysis has been interrupted")))
  (let [start-time (clock-fn)
        ret (expr)
        end-time (clock-fn)
        duration (duration-in-msecs start-time end-time)]
    (log/infof "Completed step-name='%s' in duration=%s ms" step-name duration)
    ;; Runs only when expr returns normally; a step that throws is not recorded.
    (persist-in duration-log-file-name step-name duration)
    ret))

;; Wraps body in a thunk so with-timer* can time its evaluation.
(defmacro with-timer
  "Calculates the duration of the given expr, which is a step in the analysis pipeline.
   The information is logged to a file for later inspection."
  [step-timer step-name & body]
  `(with-timer* ~step-timer ~step-name (fn [] ~@body)))

(defn system-clock-time-stamp []
  (System/nanoTime))

(defn make-step-timer-for
  ([analysis-path-fn clock-fn]
   (let [duration-log-file-name (analysis-path-fn progress-destination-file-name)]
     (create-initial-log-for duration-log-file-name)
     (->StepTimer duration-log-file-name clock-fn))))

;;
;; -------------------------------------------------
;;   Time Prediction via Historic Data
;; -------------------------------------------------
;;
(defn- csv-string->int [vs]
  ;; Parsed CSV values are strings; only :durationsecs is made an integer for summing.
  (sc/cast-with {:durationsecs sc/->int} vs))

(defn- ->previous-analysis-times [previous-analysis-path-fn]
  ;; Gives nil when there is no previous path function or its file is absent.
  (if previous-analysis-path-fn
    (let [previous (previous-analysis-path-fn progress-destination-file-name)]
      (when (.exists (io/file previous))
        (-> (sc/slurp-csv previous)
            (csv-string->int))))))

(defn- time-consumed-in [steps]
  (->> steps (map :durationsecs) (reduce +)))

;; Steps match by name. With previous steps a=10, b=20, c=30 and current a=12, completed time is
;; 12, remaining is 50 and the ratio is 12/60; max 1 avoids dividing by zero when the previous
;; total is 0.
(defn time-left-for [current-progress previous-progress]
  (let [completed-steps (set (map :step current-progress))
        completed-steps-time (->> current-progress (csv-string->int) time-consumed-in)
        remaining-step-time (->> previous-progress (remove (comp completed-steps :step)) (time-consumed-in))
        total-time-secs (time-consumed-in previous-progress)]
    {:total-steps (count previous-progress)
     :total-time-secs total-time-secs
     :completed-steps (count completed-steps)
     :completed-steps-time-secs completed-steps-time
     :remaining-time-secs remaining-step-time
     :progress-percentage (-> (m/as-percentage (/ completed-steps-time (max 1 total-time-secs)))
                              (math/round))}))

(defn estimate-time-left-for [analysis-path-fn previous-analysis-path-fn]
  (if-let [previous-progress (->previous-analysis-times previous-analysis-path-fn)]
    (let [current (progress-so-far (analysis-path-fn progress-destination-file-name))]
      (time-left-for current previous-progress))
    {:reason "No previous analysis available"}))
