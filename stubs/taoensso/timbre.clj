;; Stand-in for the timbre logging library (not served by Maven Central or Debian):
;; only the members this code calls. Writes "LEVEL message" lines to stderr at or
;; above the level named by the TIMBRE_LEVEL environment variable (default info).
(ns taoensso.timbre
  (:require [clojure.string :as str])
  (:import (java.io PrintWriter StringWriter)))

(def ^:private levels {:trace 0 :debug 1 :info 2 :warn 3 :error 4 :fatal 5 :report 6})

(def ^:private min-level
  (levels (keyword (or (System/getenv "TIMBRE_LEVEL") "info")) 2))

(defn stacktrace [^Throwable e]
  (let [w (StringWriter.)]
    (.printStackTrace e (PrintWriter. w))
    (str w)))

(defn log! [level args]
  (when (>= (levels level 2) min-level)
    (let [[e args] (if (instance? Throwable (first args)) [(first args) (rest args)] [nil args])]
      (binding [*out* *err*]
        (println (str (str/upper-case (name level)) " " (str/join " " args)
                      (when e (str "\n" (stacktrace e)))))))))

(defn logp [level & args] (log! level args))

(defmacro ^:private deflevel [level]
  `(do (defmacro ~(symbol (name level)) [& args#] `(log! ~~level [~@args#]))
       (defmacro ~(symbol (str (name level) "f")) [fmt# & args#] `(log! ~~level [(format ~fmt# ~@args#)]))))

(deflevel :trace)
(deflevel :debug)
(deflevel :info)
(deflevel :warn)
(deflevel :error)
