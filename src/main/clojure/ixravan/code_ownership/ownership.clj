;; Builds per-repository code ownership from a CODEOWNERS-style or gitattributes file and answers
;; which owners a given file has. `mine-from-text-files` finds the first configured ownership file
;; in each repo, parses it with an ANTLR grammar, rewrites each pattern into the internal glob
;; form, and writes one JSON object mapping repo name to an ordered list of {pattern, owners}.
;; Later, `read-parsed-owners` loads that JSON and compiles each glob into a matcher.
;; `ownership-of` then takes the owners of the first matching entry. The writer must run before the
;; reader, or the reader returns an empty map.
(ns ixravan.code-ownership.ownership
  (:require [hotspots-x-ray.languages.antlr :as antlr]
            [clojure.string :as s]
            [hotspots-x-ray.diagnostics.performance :as performance]
            [ixravan.util.json :as json]
            [clojure.java.io :as io]
            [evolutionary-metrics.mining.file-patterns :as file-patterns]
            [ixravan.validations.files-inside-repos :as file-validation]
            [taoensso.timbre :as log]
            [ixravan.errors.formatting :as error-formatting]
            [ixravan.errors.reporting-policy :as p])
  (:import [hotspots_x_ray.languages.codeowners CodeOwnershipListener]
           [hotspots_x_ray.languages.generated CodeOwnersLexer CodeOwnersParser]
           [java.text ParseException]))

;; Given whether the file is a gitattributes file, a parser called with a transform function, the
;; file path and the file content; the transform receives the parse result and shapes the return value.
(defn- code-owners-parser [git-attributes?]
  (antlr/make-parser
   {:lexer-ctor #(CodeOwnersLexer. %)
    :parser-ctor #(CodeOwnersParser. %)
    :context-fn #(.translationunit %)
    :listener-ctor #(CodeOwnershipListener. git-attributes?)}))

(defn- expand-relative-glob [p]
  (cond
    (or (s/starts-with? p "**")
        (s/starts-with? p "/")) p
    (= p "*") "**"
    :else (str "**/" p)))

(defn- replace-trailing-wildcard [p]
  (if (s/ends-with? p "/") (str p "**") p))

(defn- replace-escaped-hash [p]
  (s/replace p "\\#" "#")) ; We're stripping (escaping) the hash comment char

(defn- replace-escaped-spaces [p]
  (s/replace p "\\ " " ")) ; We're stripping (escaping) the space pattern separator

(defn ^:private codeowners->valid-glob
  "The CODEOWNERS format allows a spec like /my/path/ to act like
   a wildcard. That doesn't work with our glob patterns, so we need
   to translate such patterns into /my/path/**"
  [pattern]
  (-> pattern
      (replace-trailing-wildcard)
      (expand-relative-glob)
      (replace-escaped-hash)
      (replace-escaped-spaces)))

(defn ^:private  to-internal-pattern-format
  "Transforms a sequence representing repeated assertion statements to the internal
   format used in the analysis.
   The input data from the parser is given as List<List<String>> where
   each element is a list of the repeated assertions. The assertions themselves are
   strings."
  [parsed]
  ;; Produces a vector of {:pattern glob-string :owners owners} in file order.
  (->> (.getCodeOwnerPatterns parsed)
       (mapv (fn [po]
               {:pattern (codeowners->valid-glob (.pattern po))
                :owners (.owners po)}))))

(defn ^:private git-attributes-file?
  [ownership-file-path]
  (s/ends-with? ownership-file-path "gitattributes"))

(defn parse-ownership-from
  [context ownership-file-path file-content]
  (try
    (let [start (System/nanoTime)
          ;; Last pattern takes precedence; it makes more sense to have that first in the list
          ret (if (git-attributes-file? ownership-file-path)
                ((code-owners-parser true) to-internal-pattern-format ownership-file-path file-content)
                (reverse ((code-owners-parser false) to-internal-pattern-format ownership-file-path file-content)))]
      ;; Nanoseconds divided by 1e6 give milliseconds, e.g. 2500000 ns logs 2.5 msecs.
      (log/trace (str "Elapsed time: " (/ (double (- (System/nanoTime) start)) 1e6) " msecs"))
      ret)
    ;; Any failure is reported as a warning in the context and then rethrown as a ParseException
    ;; with error offset 0. The caller in `mine-from-text-files` logs it.
    (catch Throwable e
      (p/report-warning context {:description (str "Code Ownership: failed to parse the file " ownership-file-path)
                                 :stack-trace (error-formatting/readable-stack-trace-for e)
                                 :remedy (str "Report this to IxraVan. Include a slice of the " ownership-file-path
                                              " content to help us diagnose the error.")})
      (throw (ParseException. (str "Code Ownership: failed to parse " ownership-file-path "; cause: " (.getMessage e))
                              0)))))

(defn ^:private  matches-ownership-pattern?
  [file-name {:keys [pattern] :as p}]
  ;; `pattern` here is a compiled matcher, not a string. Returning the whole entry lets `some` hand
  ;; back its owners.
  (when (pattern file-name)
    p))

(defn ownership-of
  "The patterns have to be compiled"
  [compiled-ownership-patterns file-in-repo]
  (let [[repo-name relative-file-name] (file-patterns/de-scope file-in-repo)
        matchable-file-name (str "/" relative-file-name)]
    ;; An unknown repo or a file that matches no pattern both yield an empty vector, never nil.
    (or (:owners (some (partial matches-ownership-pattern? matchable-file-name) (get compiled-ownership-patterns repo-name [])))
        [])))

(defn ^:private  compile-patterns
  [patterns]
  (mapv (fn [{:keys [pattern] :as p}]
          ;; Each glob is compiled on its own, so entries keep their order and the first-match
          ;; precedence still holds.
          (assoc p :pattern (file-patterns/globs-matcher [pattern] false))) patterns))

(defn read-parsed-owners
  "Returns a map with key = repository name, and values are
   the compiled ownership patterns for that repo."
  [{:keys [analysis-path-fn] :as _context} source-file-name]
  (let [source (analysis-path-fn source-file-name)]
    (if (.exists (io/file source))
      (let [owners (json/read source)]
        (->> owners
             (map (fn [[repo-name patterns]]
                    [(name repo-name) (compile-patterns patterns)]))
             (into {})))
      {})))

(defn ^:private  find-existing-code-ownership-file-in
  [code-ownership-source-file-names repo-path]
  ;; Returns a File for the first candidate name that exists in the repo, so the order of the
  ;; configured names sets their priority; returns nil if none exist.
  (some
   (fn [co]
     (when (.exists (io/file repo-path co))
       (io/file repo-path co)))
   code-ownership-source-file-names))

(defn ^:private  parse-repository-ownership-from
  [context code-ownership-source-file-names repo-path]
  ;; The repo is keyed by the last segment of its path. Two repos sharing that segment collide when
  ;; the results are merged.
  (let [repo-name (file-patterns/final-segment repo-path)
        co-file-name (find-existing-code-ownership-file-in code-ownership-source-file-names repo-path)]
    (if (some? co-file-name)
      (do
        ;; The found file is checked against the repo path before it is read.
        (file-validation/throw-on-non-child-path repo-path (.getPath co-file-name))
        (log/info "Reading code ownership for " repo-name " from " co-file-name)
        (let [content (slurp co-file-name)]
          {repo-name (parse-ownership-from context co-file-name content)}))
      (do
        (log/info "No Code Ownership info found in repo = " repo-name
                  ", expecting a file from: "
                  (pr-str code-ownership-source-file-names))
        {}))))

(defn ^:private  owners-per-repo
  "Generate the basis for a JSON document that contains the owners per repo.
   The analysis stages will read that JSON document and look up the owners
   per file as needed."
  [context repo-paths code-ownership-source-file-names]
  (mapv (partial parse-repository-ownership-from context code-ownership-source-file-names) repo-paths))

(defn mine-from-text-files
  "Calculate ownership from the file specified in the project context.
  If you pass multiple file paths in `:code-ownership-source-file-names`,
  then only the first matching/existing file is considered.

   Note that this analysis is optional and might not exist for all codebases.

   The code owners are expected on the following format:

   some/path/to/file1.pl owners= my@email.com
   some/path/to/file2.pl owners= my@email.com,another@owner.com

   _Or_ the code owners are specified on the following format:

   *.js @octocat @github/js
   docs/*  docs@example.com

   Important:
    - Order matters: the last pattern has precedence.
    - The ownership is calculated on a per repository basis."
  [{:keys [repo-paths code-ownership-source-file-names] :as _project} {:keys [analysis-path-fn] :as context} destination-file-name]
  (try
    (when (seq code-ownership-source-file-names)
      (let [owners (owners-per-repo context repo-paths code-ownership-source-file-names)
            destination (analysis-path-fn destination-file-name)
            to-persist (apply merge owners)]
        (when to-persist
          (json/write to-persist destination))))
    ;; Errors are logged and swallowed, so ownership is simply absent rather than failing the whole
    ;; analysis.
    (catch Throwable t
      (log/error t "Code Ownership: failed to read and parse the code ownership. Consequence: ownership info will be disabled."))))
