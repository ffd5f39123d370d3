;; Checks file helpers on a temporary directory whose files get backdated modification times, plus
;; URL encoding of query parameters.
(ns lorvanor.util.file-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.java.io :as io]
            [lorvanor.util.file :as file]
            [lorvanor.util.http-utils :as http-utils])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)
           (java.time LocalDate)))

;; Log files in a directory, oldest first and counted by modification date; query params
;; encoded for a URL.
(deftest files-by-name-and-age
  (let [dir (.toFile (Files/createTempDirectory "file-test" (make-array FileAttribute 0)))
        path (fn [n] (.getPath (io/file dir n)))]
    (try
      (doseq [[n age-days] [["new.log" 0] ["old.log" 3] ["other.txt" 5]]]
        (spit (path n) n)
        (.setLastModified (io/file (path n)) (- (System/currentTimeMillis) (* age-days 24 3600 1000))))
      ;; A directory named like a log file is left out of both listings below.
      (.mkdir (io/file dir "dir.log"))
      (is (= ["old.log" "new.log"]
             (map #(str (.getFileName %)) (file/match-files-in-dir-oldest-first (.getPath dir) #".*\.log"))))
      (is (= ["other.txt" "old.log" "new.log"]
             (map #(str (.getFileName %)) (file/files-in-dir-oldest-first (.getPath dir)))))
      ;; Without a date, only files modified today count: new.log, age 0.
      (is (= 1 (file/count-modified-on-date (.getPath dir) #".*\.log")))
      ;; Three days back, only old.log matches, since other.txt is five days old.
      (is (= 1 (file/count-modified-on-date (.getPath dir) #".*" (.minusDays (LocalDate/now) 3))))
      (finally (file/delete-directory-recursive dir)))
    (is (not (.exists dir))))
  ;; Spaces become + and the é is encoded as its UTF-8 bytes.
  (is (= "a+b%26c%3D%C3%A9" (http-utils/encode-param "a b&c=é")))
  (is (= "42" (http-utils/encode-param 42)))
  (is (nil? (http-utils/encode-param nil))))
