;; Validates a project's exclude-content option and returns a pair of a boolean and an error
;; message, which is empty on success. valid-content-filter? runs its checks in order and stops at
;; the first failure: glob syntax, then repository roots, then folder patterns that end in a slash.
;; The root check only runs when the project spec has repo-paths. The two public helpers return the
;; offending patterns or segments, so they can be shown in the message.
(ns lorvanor.features.project.exclude-content-configuration
  (:require [clojure.string :as str]
            [evolutionary-metrics.mining.file-patterns :as filter-patterns]
            [taoensso.timbre :as log]))

(defn ^:private log-unknown-repositories
  [unknown-repos]
  ;; Logs each unknown root, then returns the same sequence so the caller can still test it for
  ;; emptiness.
  (doseq [r unknown-repos]
    (log/info "Exclude content: no repository root for the pattern starting with '" r "'"))
  unknown-repos)

(defn ^:private starts-with-glob?
  [p]
  (str/starts-with? p "*"))

(defn patterns-without-known-repository-roots
  "The user has to specify the repository root of each
   exclusion pattern in order to define to which repository
   the following glob pattern applies.
   As part of the validation, we make sure that the specified
   root actually exists."
  [patterns {:keys [repo-paths]}]
  {:pre [(seq repo-paths)]}
  ;; The precondition needs repo-paths to be non-empty, so valid-content-filter? checks for them
  ;; before calling this.
  (let [repository-roots (->>
                          repo-paths
                          filter-patterns/make-scope->repo-lookup
                          keys)]
    (log-unknown-repositories
     (->>
      patterns
      filter-patterns/user-option->patterns
      (map filter-patterns/first-segment)
      ;; The set of known roots is used as a predicate, so a first segment that matches a root is
      ;; dropped and only unmatched segments remain.
      (remove (set repository-roots))
      ;; Patterns that begin with "*" have no root folder and are not reported as unknown.
      (remove starts-with-glob?)))))

(defn invalid-folder-exclusions
  "It's common to forget to add a wildcard to the end of a folder
   exclusion. For example, repo/test/ won't include everything under
   test. Instead the pattern should read repo/test/**. We catch such
   omissions here."
  [patterns]
  (->> patterns
       filter-patterns/user-option->patterns
       (filter #(str/ends-with? % "/"))))

(def ^:private success   [true ""])
(defn ^:private fail-with [reason] [false reason])

(defn valid-content-filter?
  "Returns a tuple of validation result (true/false) and a second
   element that specifies the validation error, if any."
  [{:keys [repo-paths] :as project-spec} v]
  (if-not (seq v)
    success
    (if-not (filter-patterns/valid-globs? v)
      (fail-with "Exclude content must be a semi colon separated list of valid glob patterns that start with the repository root folder!")
      (let [unknown-repos (if (seq repo-paths) (patterns-without-known-repository-roots v project-spec) [])]
        ;; Unknown roots are reported before folder patterns, so only one kind of error comes
        ;; back at a time.
        (if (empty? unknown-repos)
          (let [invalid-folders (invalid-folder-exclusions v)]
            (if (empty? invalid-folders)
              success
              (fail-with (str "You must add a wildcard to patterns intended to specify all content under a folder. We found wildcards missing in the following patterns: " (str/join "," invalid-folders)))))
          (fail-with (str "You must start each exclusion pattern with a repository root folder. We didn't recoqnize the following root folders: " (str/join "," unknown-repos))))))))
