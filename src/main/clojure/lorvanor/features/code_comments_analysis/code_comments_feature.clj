;; Checks a configured list of code-comment patterns: each is split into its regex and trailing
;; name, and every regex that fails to compile yields an error message.
(ns lorvanor.features.code-comments-analysis.code-comments-feature
  (:require [clojure.string :as str])
  (:import (java.util.regex PatternSyntaxException)))

(defn- valid-regex-pattern? [s]
  (try
    (re-pattern s)
    true
    (catch java.util.regex.PatternSyntaxException _e
      false)))

;; The pattern's name is carried in a trailing regex comment group "(?#name)",
;; which is stripped off to leave the bare regex.
(defn split-code-comment-pattern-into-regex-and-name
  [p]
  (let [regex-name (some-> (re-find #"\(\?\#[^\)]+\)$" p)
                           (str/replace #"\(\?\#" "")
                           (str/replace #"\)" ""))
        cleaned-pattern (str/replace p #"\(\?\#[^\)]+\)$" "")]

    {:complete                         p
     :biomarker-comment-regex-name     regex-name
     :biomarker-comment-regex          cleaned-pattern}))

(defn validate-code-comments-biomarker-config
  [{:keys [code-comments-biomarker-config]}]
  (->> code-comments-biomarker-config
       (map split-code-comment-pattern-into-regex-and-name)
       (map :biomarker-comment-regex)
       ;; Keeps only regexes whose compilation throws PatternSyntaxException.
       (remove valid-regex-pattern?)
       ;; The result is a lazy sequence that is empty when every pattern compiles.
       (map #(format "Code comment pattern  \"%s\" is not a valid regex" %))))
