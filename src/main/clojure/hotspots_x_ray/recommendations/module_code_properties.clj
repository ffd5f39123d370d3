;; Code properties of one file, split into an :app-code and a :test-code segment (a file is test
;; code or app code as a whole, by its path). Deliberately the plainest measure that fills the
;; fields the code-health readers use, not a full multi-language parser:
;;  - functions are found by a per-language regex for function heads; their extent comes from
;;    brace matching (C-like languages) or indentation (Python, Ruby, Elixir, VB, BrightScript,
;;    Erlang, Clojure; a closing `end`/`}`/`)` line at the head's indentation is included),
;;  - arguments come from splitting the head's parameter list on top-level commas (whitespace for
;;    Clojure); primitives and strings are recognised by type names,
;;  - cyclomatic complexity is 1 + branch keywords + && / || / and / or,
;;  - nesting depth is the number of enclosing control-structure lines (by indentation), except
;;    for Python where the ANTLR PythonNestedComplexityCounter gives nesting shape and conditionals,
;;  - complex conditionals are single lines with a condition keyword and boolean operators.
;; Not measured here: clones (0), cohesion (nil), directives ([]), embedded code and duplicated
;; assertion blocks.
(ns hotspots-x-ray.recommendations.module-code-properties
  (:require [clojure.string :as str]
            [ixravan.stats.math :as stats]
            [hotspots-x-ray.recommendations.code-health.supported-languages :as languages]
            [hotspots-x-ray.recommendations.code-health.code-health-thresholds :as thresholds]
            [hotspots-x-ray.recommendations.test-smells.queries :as test-code]
            [hotspots-x-ray.recommendations.code-health.smells.bumpy-road :as bumpy-road]
            [hotspots-x-ray.recommendations.code-health.smells.complex-conditionals :as complex-conditionals]
            [hotspots-x-ray.recommendations.code-health.smells.nested-complexity :as nested-complexity]
            [hotspots-x-ray.recommendations.code-health.specific-scores.function-length-rules :as function-length-rules]
            [hotspots-x-ray.recommendations.complexity.special-case.nested-python-considers-whitespace :as nested-python]))

;; ---------------- languages ----------------

(def ^:private indent-heads
  {"Python"         #"^\s*(?:async\s+)?def\s+(\w+)\s*\(([^)]*)"
   "Ruby"           #"^\s*def\s+(?:self\.)?([\w?!=]+)\s*\(?([^)]*)"
   "Elixir"         #"^\s*defp?\s+([\w?!]+)\s*\(?([^)]*)"
   "VB"             #"(?i)^\s*(?:(?:public|private|friend|protected|shared|overrides|overridable|async|static)\s+)*(?:function|sub)\s+(\w+)\s*\(([^)]*)"
   "BrightScript"   #"(?i)^\s*(?:function|sub)\s+(\w+)\s*\(([^)]*)"
   "BrighterScript" #"(?i)^\s*(?:(?:public|private|protected)\s+)?(?:function|sub)\s+(\w+)\s*\(([^)]*)"
   "Erlang"         #"^([a-z]\w*)\(([^)]*)\).*->"
   "Clojure"        #"^\s*\(defn-?\s+([^\s\[\]()]+)[^\[]*\[([^\]]*)"})

(def ^:private line-comment
  {"Python" #"#.*" "Ruby" #"#.*" "Elixir" #"#.*" "Perl" #"#.*" "PowerShell" #"#.*" "TCL" #"^\s*#.*"
   "VB" #"'.*" "BrightScript" #"'.*" "BrighterScript" #"'.*" "Erlang" #"%.*" "Clojure" #";.*"})

;; The parameter list may contain one level of inner parentheses, so `foo(a, bar(b))` gives the
;; name `foo` and the args `a, bar(b)`.
(def ^:private brace-head #"([A-Za-z_$][\w$]*)\s*\(((?:[^()]|\([^()]*\))*)\)")
;; Heads such as `sub name`, `function name` or `proc name {a b}`; the args are the text inside the
;; braces, when there are any.
(def ^:private keyword-head #"\b(?:sub|proc|function)\s+([\w:.-]+)\s*(?:\{([^}]*)\})?")
;; Keywords and built-ins that brace-head would otherwise take for function names, for example the
;; `if` in `if (x)`.
(def ^:private not-a-name #{"if" "for" "foreach" "while" "switch" "catch" "func" "function" "return" "new"
                            "sizeof" "synchronized" "using" "lock" "else" "when" "match" "typeof" "super" "this"})
;; Lines that are never function heads: statements starting with a control keyword, type
;; declarations, and continuation lines starting with `.`, `)` or `=`.
(def ^:private not-a-fn-line #"^\s*(?:return|throw|new|else|if|for|while|switch|case|catch|do)\b|\b(?:class|interface|struct|enum|object|impl|record)\b|^\s*[.)=]")

;; A leading `}` or `(` is allowed, so `} else {` and `(when ...` also count as opening a control
;; structure when depths-of measures nesting.
(def ^:private control-line
  #"(?i)^\s*[}(]?\s*(?:else\s*if|elif|elsif|if|else|for|foreach|while|do|switch|match|try|catch|except|finally|with|unless|until|when|cond|case|loop|doseq|select|receive)\b")
;; Each match adds one to cyclomatic complexity; `else` is not a branch. The `(?i)` flag also
;; matches upper-case keywords such as VB's `If`.
(def ^:private branch #"(?i)\b(?:if|elif|elsif|for|foreach|while|case|catch|except|unless|until|when|cond)\b")
(def ^:private boolean-op #"&&|\|\||\band\b|\bor\b")
;; Used by conditionals-of: a line counts as a complex conditional only if it has one of these
;; keywords and a boolean operator.
(def ^:private condition-line #"(?i)\b(?:if|elif|elsif|while|unless|until|when)\b")
;; A line that is only `end ...`, starts with `}`, or holds only closing parentheses. indent-end
;; adds such a line to a function when it sits at the head's indentation.
(def ^:private closer-line #"(?i)^\s*(?:end\b.*|\}.*|\)+\s*)$")
;; Matched anywhere in an argument's text, so any argument whose declaration names one of these
;; types counts once toward :n-primitives.
(def ^:private primitive-type
  #"\b(?:int|long|short|byte|char|float|double|boolean|bool|decimal|uint|[iu](?:8|16|32|64|size)|f32|f64|number|string|String|str|Int|Long|Double|Float|Boolean|Char|Integer|Short|Byte)\b")
;; Counted separately into :n-string-args; a `char *` parameter also counts as a string.
(def ^:private string-type #"\bString\b|\bstring\b|\bstr\b|char\s*\*")
;; A line starting with assert, expect, verify or should, with an optional `self.` before it, in
;; any case.
(def ^:private assertion-line #"(?i)^\s*(?:self\.)?(?:assert|expect|verify|should)")

;; ---------------- lines ----------------

(defn- clean-lines
  "Blanks string literals, strips comments; returns one (possibly empty) string per line."
  [language input]
  ;; Single-quoted literals are not blanked in these languages, because there a quote starts a
  ;; comment (the VB family), a quote form (Clojure) or a lifetime (Rust), not a paired literal.
  (let [squote? (not (#{"VB" "BrightScript" "BrighterScript" "Clojure" "Rust"} language))
        comment (line-comment language #"//.*")
        block? (not (contains? line-comment language))]
    (loop [[l & ls] (str/split-lines input) in-block false acc []]
      (if (nil? l)
        acc
        ;; String literals become `""` before comments are stripped, so braces or comment markers
        ;; inside strings are ignored: `"a{b//c"` becomes `""`.
        (let [l (cond-> (str/replace l #"\"(?:\\.|[^\"\\])*\"" "\"\"")
                  squote? (str/replace #"'(?:\\.|[^'\\])*'" "''"))
              [l in-block] (if-not block?
                             [l false]
                             (loop [l l in-block in-block out ""]
                               (if in-block
                                 (let [i (str/index-of l "*/")]
                                   (if i (recur (subs l (+ i 2)) false out) [out true]))
                                 (let [i (str/index-of l "/*")]
                                   (if i (recur (subs l (+ i 2)) true (str out (subs l 0 i))) [(str out l) false])))))]
          ;; Line comments are removed last. Each source line yields exactly one entry, so list
          ;; indexes stay aligned with source line numbers.
          (recur ls in-block (conj acc (str/replace l comment ""))))))))

;; Counts leading whitespace characters, so a tab counts as one column, the same as a space.
(defn- indent-of [l] (count (re-find #"^\s*" l)))

;; ---------------- function extents ----------------

(defn- brace-end
  "Index of the line closing the first block opened at or after line i, or nil when a `;` comes first."
  [lines i]
  ;; Scans characters from the head line onward. depth counts open braces, and opened records
  ;; whether any `{` has been seen yet.
  (loop [j i depth 0 opened false]
    (when (< j (count lines))
      (let [[depth opened stop] (reduce (fn [[d o _] c]
                                          (cond (= c \{) [(inc d) true false]
                                                ;; Returning to depth 0 ends the block, so braces
                                                ;; nested inside the body do not stop the scan early.
                                                (= c \}) (if (= 1 d) (reduced [0 true true]) [(dec d) o false])
                                                ;; A `;` before any `{` marks a declaration without a
                                                ;; body, such as `void f(int x);`, so the line is no
                                                ;; function.
                                                (and (= c \;) (not o)) (reduced [d o :decl])
                                                :else [d o false]))
                                        [depth opened false] (nth lines j))]
        (cond (= stop :decl) nil
              stop j
              (and (not opened) (> j (+ i 3))) nil
              :else (recur (inc j) depth opened))))))

;; The body is the run of later lines indented deeper than the head, with blank lines allowed in
;; between. A head with no deeper lines spans only itself, plus any closer line.
(defn- indent-end [lines i]
  (let [ind (indent-of (nth lines i))
        n (count lines)
        last-body (loop [j (inc i) last i]
                    (cond (>= j n) last
                          (str/blank? (nth lines j)) (recur (inc j) last)
                          ;; last only moves on non-blank deeper lines, so blank lines after the
                          ;; body are never part of the function.
                          (> (indent-of (nth lines j)) ind) (recur (inc j) j)
                          :else last))
        nxt (first (remove #(str/blank? (nth lines %)) (range (inc last-body) n)))]
    ;; Takes in a Ruby or Elixir `end`, or a closing `}` or `)`, written at the head's indentation,
    ;; as the function's last line.
    (if (and nxt (= ind (indent-of (nth lines nxt))) (re-matches closer-line (nth lines nxt)))
      nxt
      last-body)))

(defn- brace-head-at [l]
  (when-not (re-find not-a-fn-line l)
    ;; Takes the first brace-head match whose name is not a keyword; keyword-head is the fallback,
    ;; with empty args when it has no braces.
    (or (some (fn [[_ name args]] (when-not (not-a-name name) [name args])) (re-seq brace-head l))
        (when-let [[_ name args] (re-find keyword-head l)] [name (or args "")]))))

(defn- find-functions
  "Returns [{:name :args :start :end}] with 0-based line indexes."
  [language lines]
  ;; indent-re is nil for brace languages, which switches both the head regex and the extent
  ;; finder.
  (let [indent-re (indent-heads language)]
    (loop [i 0 acc []]
      (if (>= i (count lines))
        acc
        ;; `rest` drops the whole match and leaves [name args]; a line with no match gives nil for
        ;; both.
        (let [l (nth lines i)
              [name args] (if indent-re (rest (re-find indent-re l)) (brace-head-at l))
              end (when name (if indent-re (indent-end lines i) (brace-end lines i)))]
          ;; Scanning resumes after the found function's last line, so functions nested inside it
          ;; are measured as part of it and are not listed on their own.
          (if end
            (recur (inc end) (conj acc {:name name :args (or args "") :start i :end end}))
            ;; Heads without an extent, such as calls or declarations, are skipped one line at a
            ;; time.
            (recur (inc i) acc)))))))

;; ---------------- per function measures ----------------

(defn- split-args [language args]
  ;; Clojure parameters are split on whitespace with `&` dropped, so `[a & more]` has 2 args. Other
  ;; languages split on commas outside brackets: `Map<K, V> m, int x` has 2 args.
  (let [args (str/trim args)]
    (cond (str/blank? args) []
          (= "Clojure" language) (remove #{"&"} (str/split args #"\s+"))
          :else (loop [[c & cs] args depth 0 cur "" acc []]
                  ;; Blank pieces are dropped, so a trailing comma adds no argument.
                  (cond (nil? c) (remove str/blank? (conj acc (str/trim cur)))
                        (and (= c \,) (zero? depth)) (recur cs depth "" (conj acc (str/trim cur)))
                        :else (recur cs (case c (\( \< \[ \{) (inc depth) (\) \> \] \}) (dec depth) depth)
                                     (str cur c) acc))))))

;; VB-style block closers such as `end if` are removed first so that they don't count as branches.
;; `if a && b` adds 2; measure adds the base 1.
(defn- cc-of [lines]
  (reduce + (map (fn [l] (let [l (str/replace l #"(?i)\bend\s+(?:if|while|select)\b" "")]
                           (+ (count (re-seq branch l)) (count (re-seq boolean-op l)))))
                 lines)))

(defn- depths-of
  "Nesting depth of each body line: the number of enclosing control lines by indentation."
  [lines]
  ;; The stack holds [indent control?] for each earlier line with a smaller indent. A line's depth
  ;; is the number of control lines on the stack: `for` at 4, then `if` at 8, then a statement at
  ;; 12 gives depth 2.
  (first (reduce (fn [[acc stack] l]
                   (if (str/blank? l)
                     [(conj acc nil) stack]
                     (let [ind (indent-of l)
                           stack (vec (take-while #(< (first %) ind) stack))]
                       [(conj acc (count (filter second stack)))
                        ;; Lines at the same or a deeper indent are popped first, so a sibling at
                        ;; the same indent replaces the previous entry. Blank lines get nil and
                        ;; leave the stack as it is.
                        (conj stack [ind (boolean (re-find control-line l))])])))
                 [[] []] lines)))

(defn- nesting-shape-of [depths]
  ;; Blank lines are dropped before grouping, so runs of equal depth join across them: depths [0 1
  ;; 1 2 nil 1] give [{:depth 1 :loc 2} {:depth 2 :loc 1} {:depth 1 :loc 1}].
  (->> (remove nil? depths) (partition-by identity) (remove #(zero? (first %)))
       (mapv (fn [run] {:depth (first run) :loc (count run)}))))

(defn- conditionals-of [body first-body-line]
  (keep-indexed (fn [k l]
                  (let [ops (count (re-seq boolean-op l))]
                    (when (and (pos? ops) (re-find condition-line l))
                      ;; Branches are the boolean operators plus one: `if a && b || c` gives 3.
                      (let [rel (+ k first-body-line)] {:start-line rel :end-line rel :branches (inc ops)}))))
                body))

(defn- assertion-blocks-of [body]
  ;; Sizes of runs of consecutive assertion lines. Any other line, blank lines included, ends a
  ;; run, so [assert assert x assert] gives (2 1).
  (->> body (map #(boolean (re-find assertion-line %))) (partition-by identity) (filter first) (map count)))

;; start and end are 0-based indexes from find-functions, and the result turns them into 1-based
;; lines. Complexity covers the head line as well, but nesting and conditionals use the body only.
(defn- measure [language lines {:keys [name args start end]}]
  (let [body (subvec lines (inc start) (inc end))
        depths (depths-of body)
        arg-list (split-args language args)]
    {:name name :start-line (inc start) :end-line (inc end) :lines (inc (- end start))
     :cc (inc (cc-of (subvec lines start (inc end))))
     :nested-complexity (reduce max 0 (remove nil? depths))
     :nesting-shape (nesting-shape-of depths)
     :complex-conditionals (conditionals-of body 2)
     :n-args (count arg-list)
     :n-primitives (count (filter #(re-find primitive-type %) arg-list))
     :n-string-args (count (filter #(re-find string-type %) arg-list))
     :assertion-blocks (assertion-blocks-of body)}))

(defn- with-python-nesting [file-path input fns]
  (try
    ;; Each function is paired in order with the counter's result for it. A nil nesting value goes
    ;; through str to "", parse-long returns nil, and 0 is used.
    (map (fn [f p] (assoc f :nested-complexity (or (parse-long (str (:nested-complexity p))) 0)
                          :nesting-shape (vec (:nesting-shape p)) :complex-conditionals (vec (:complex-conditionals p))))
         fns (nested-python/parse-nested-python-complexity-for file-path input fns))
    ;; If the counter throws inside the try, the indentation-based measures are kept.
    (catch Exception _ fns)))

;; ---------------- segment ----------------

(defn- fn-ref [f] (select-keys f [:name :start-line :end-line]))

(defn- segment [ths class-names main-body-lines n-lines active-lines fns]
  ;; The thresholds given win over the defaults key by key, so a partial threshold map is enough.
  (let [{:keys [god-function-cc max-fn-args max-ctor-args nested-complexity-of-interest max-consecutive-assertion-statements]}
        (merge thresholds/default-thresholds ths)
        n (count fns)
        cc-total (reduce + (map :cc fns))
        by-cc (sort-by :cc > fns)
        by-depth (map #(assoc (fn-ref %) :nested-complexity (:nested-complexity %)) (sort-by :nested-complexity > fns))
        ctors (filter #(or (class-names (:name %)) (#{"__init__" "constructor" "initialize" "init" "new"} (:name %))) fns)
        max-ctor (first (sort-by :n-args > ctors))
        n-args (reduce + (map :n-args fns))
        large-asserts (keep #(let [bs (filter (partial < max-consecutive-assertion-statements) (:assertion-blocks %))]
                               ;; Keeps, for each function, the assertion blocks longer than the
                               ;; threshold, and drops functions without such blocks.
                               (when (seq bs) (assoc (fn-ref %) :large-assertion-blocks (vec bs)))) fns)]
    ;; The complex-conditional and long-function results are merged in last, so on any key clash
    ;; their values replace those of the base map.
    (merge
     {:lines-in-file n-lines
      :active-code-size active-lines
      :n-functions n
      :cc-total cc-total
      :cc-mean (if (pos? n) (double (/ cc-total n)) 0.0)
      :cc-max (or (:cc (first by-cc)) 0)
      :cc-max-name (or (:name (first by-cc)) "<unknown>")
      :complex-functions (mapv #(assoc (fn-ref %) :cc (:cc %)) (filter #(> (:cc %) god-function-cc) by-cc))
      :main-body-cc (cc-of main-body-lines)
      :median-fn-loc (double (:median (stats/stats-with-quantiles-for (map :lines fns))))
      :nested (nested-complexity/persist-max-nested-in
               by-depth
               {:max-nested-in-global-scope (reduce max 0 (remove nil? (depths-of main-body-lines)))
                :contains-named-nested-functions true
                :nested-complexity-of-interest (vec (filter #(<= nested-complexity-of-interest (:nested-complexity %)) by-depth))})
      :fn-args {:mean-args (if (pos? n) (double (/ n-args n)) 0.0)
                :n-args n-args
                :n-primitives (reduce + (map :n-primitives fns))
                :n-string-args (reduce + (map :n-string-args fns))
                :fns-with-many-args (mapv #(assoc (fn-ref %) :n-args (:n-args %)) (filter #(> (:n-args %) max-fn-args) fns))
                :max-ctor-args (or (:n-args max-ctor) 0)
                :max-ctor-arg-name (or (:name max-ctor) "<unknown>")
                :ctors-with-many-args (mapv #(assoc (fn-ref %) :n-args (:n-args %)) (filter #(> (:n-args %) max-ctor-args) ctors))}
      :bumps (bumpy-road/detect-bumpy-roads-in ths fns)
      :n-clones 0
      :clone-ratio 0
      :fns-with-duplicated-code []
      :cohesion nil
      :directives []
      :assertions {:n-large-assertion-blocks (reduce + (map (comp count :large-assertion-blocks) large-asserts))
                   :max-assertion-block-sizes (reduce max 0 (mapcat :assertion-blocks fns))
                   :fns-with-large-assertion-blocks (vec large-asserts)
                   :fns-with-duplicated-assertions []}}
     ;; Receives the thresholds under :options along with the measured functions.
     (complex-conditionals/relevant-complex-conditionals {:options ths} fns)
     (function-length-rules/parsed->long-functions ths fns))))

;; The whole file is measured into one segment, chosen by its test-code path. The other segment is
;; built with no lines and no functions, but still with its own thresholds.
(defn of
  "Code properties of the file `name` with content `input`, as {:app-code seg :test-code seg}."
  [_project name input ths]
  (let [language (or (languages/filename->language name) "Java")
        lines (clean-lines language input)
        found (find-functions language lines)
        fns (cond->> (map (partial measure language lines) found)
              ;; Only Python replaces its indentation nesting with the counter's, and it gets the
              ;; raw input, not the cleaned lines.
              (= "Python" language) (with-python-nesting name input))
        in-fn (set (mapcat #(range (:start %) (inc (:end %))) found))
        main-body (vec (keep-indexed #(when-not (in-fn %1) %2) lines))
        class-names (set (map second (re-seq #"\b(?:class|struct|record)\s+(\w+)" input)))
        test? (test-code/test-code? name)
        full #(segment % class-names main-body (count lines) (count (remove str/blank? lines)) fns)
        empty #(segment % #{} [] 0 0 [])]
    {:app-code  (if test? (empty (:app-code ths)) (full (:app-code ths)))
     :test-code (if test? (full (:test-code ths)) (empty (:test-code ths)))}))
