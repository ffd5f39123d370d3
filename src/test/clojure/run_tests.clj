;; Test runner for `mvn test`: load-checks every namespace under src/main/clojure
;; (except the ones README.md lists as not yet in the build), runs every test
;; namespace under src/test/clojure, and ends with `N passed, N failed`.
(ns run-tests
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.test :as t]))

(defn- namespaces-under [dir]
  (->> (file-seq (io/file dir))
       (map #(str (.relativize (.toPath (io/file dir)) (.toPath %))))
       (filter #(str/ends-with? % ".clj"))
       (map #(-> % (str/replace #"\.clj$" "") (str/replace "/" ".") (str/replace "_" "-") symbol))
       sort))

(defn- not-yet-in-build []
  (->> (slurp "README.md")
       (re-find #"(?s)<!-- not-yet-in-build -->(.*?)<!-- /not-yet-in-build -->")
       second
       (re-seq #"`([^`]+)`")
       (map (comp symbol second))
       set))

(defn- load-failures [namespaces]
  (doall (keep (fn [n]
                 (try (require n) nil
                      (catch Throwable e
                        (println "LOAD FAILED:" n "-" (.getMessage e))
                        n)))
               namespaces)))

(let [failed-loads (load-failures (remove (not-yet-in-build) (namespaces-under "src/main/clojure")))
      test-nses (remove #{'run-tests} (namespaces-under "src/test/clojure"))
      failed-test-loads (load-failures test-nses)
      {:keys [pass fail error]} (apply t/run-tests (remove (set failed-test-loads) test-nses))
      failed (+ fail error (count failed-loads) (count failed-test-loads))]
  (println (str pass " passed, " failed " failed"))
  (shutdown-agents)
  (System/exit (if (zero? failed) 0 1)))
