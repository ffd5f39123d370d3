;; Entity names are scoped by their repository: "repo/path/in/repo". Glob patterns follow the usual
;; rules: * within one segment, ** across segments, ? one char, [..] classes and {a,b} alternatives.
(ns evolutionary-metrics.mining.file-patterns
  (:require [clojure.string :as str])
  (:import [java.nio.file FileSystems]))

;; The split limit of 2 keeps the rest of the path whole, giving [repo path-in-repo], and a name
;; without a slash gives a single element.
(defn de-scope [file-in-repo]
  (str/split file-in-repo #"/" 2))

(defn first-segment [p]
  (first (str/split p #"/")))

(defn final-segment [p]
  ;; Both slash styles count as separators, so Windows paths also yield their file name.
  (last (str/split p #"[/\\]")))

(defn extension-of [filename]
  (let [n (final-segment filename)
        i (.lastIndexOf n ".")]
    ;; The extension keeps its dot, and a name starting with a dot, such as ".gitignore", is all
    ;; extension since its index is 0.
    (when-not (neg? i) (subs n i))))

(defn user-option->patterns [v]
  (->> (str/split v #";") (map str/trim) (remove empty?)))

(defn- glob->regex [glob]
  (let [fs (FileSystems/getDefault)]
    ;; Compiling through the platform's PathMatcher rejects malformed globs.
    (.getPathMatcher fs (str "glob:" glob))
    ;; A double star becomes .* and crosses slashes, a single star or ? stays within one segment,
    ;; [! becomes [^, and commas outside a class separate {a,b} alternatives; every other character
    ;; is quoted outside a class and kept raw inside one.
    (loop [[c & cs] glob acc "" in-class false]
      (cond
        (nil? c) acc
        (and (= c \*) (= (first cs) \*)) (recur (rest cs) (str acc ".*") in-class)
        (= c \*) (recur cs (str acc "[^/]*") in-class)
        (= c \?) (recur cs (str acc "[^/]") in-class)
        (= c \[) (recur cs (str acc "[") true)
        (= c \]) (recur cs (str acc "]") false)
        (and (= c \!) in-class (= \[ (last acc))) (recur cs (str acc "^") in-class)
        (= c \{) (recur cs (str acc "(?:") in-class)
        (= c \}) (recur cs (str acc ")") in-class)
        (and (= c \,) (not in-class)) (recur cs (str acc "|") in-class)
        in-class (recur cs (str acc c) in-class)
        :else (recur cs (str acc (java.util.regex.Pattern/quote (str c))) in-class)))))

(defn valid-globs? [v]
  ;; One malformed glob among the semicolon-separated patterns makes the whole option invalid.
  (try (doseq [p (user-option->patterns v)] (glob->regex p)) true
       (catch Exception _ false)))

(defn globs-matcher
  "Returns a predicate that is true for a name matching any of the globs."
  [globs ignore-case?]
  (let [flags (if ignore-case? java.util.regex.Pattern/CASE_INSENSITIVE 0)
        ps (map #(java.util.regex.Pattern/compile (glob->regex %) flags) globs)]
    (fn [n] (boolean (some #(.matches (.matcher % n)) ps)))))

(defn make-scope->repo-lookup [repo-paths]
  ;; Repositories are keyed by their last directory name, and into keeps the later of two
  ;; repositories that share one.
  (into {} (map (juxt final-segment identity) repo-paths)))
