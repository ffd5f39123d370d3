;; Computes nesting depth, nesting shapes and complex conditionals for Python functions. It parses
;; the whole file once with the ANTLR Python 3 grammar and walks the tree with a nesting counter.
;; Each incoming function then looks up its result by its unqualified name and has it merged into
;; its own map.
(ns hotspots-x-ray.recommendations.complexity.special-case.nested-python-considers-whitespace
  (:require [hotspots-x-ray.diagnostics.parse-errors :as parse-errors]
            [hotspots-x-ray.recommendations.complexity.nested-complexity-extractors :as extractor])
  (:import [hotspots_x_ray.diagnostics PersistentParseErrorListener]
           [hotspots_x_ray.languages.nestedcomplexity PythonNestedComplexityCounter]
           [org.antlr.v4.runtime.tree ParseTreeWalker]
           [hotspots_x_ray.languages.generated Python3Parser Python3Lexer]
           [org.antlr.v4.runtime CommonTokenStream ANTLRInputStream]))

(defn- parse-nested-python [file-path input]
  (let [file-stream (ANTLRInputStream. input)
        lexer (Python3Lexer. file-stream)
        tokens (CommonTokenStream. lexer)
        parser (Python3Parser. tokens)
        walker (ParseTreeWalker.)
        listener (PythonNestedComplexityCounter.)
        error-listener (PersistentParseErrorListener.)]
    ;; Default listeners are removed so that only the persistent listener receives parser errors;
    ;; lexer errors are not collected at all.
    (.removeErrorListeners lexer)
    (.removeErrorListeners parser)
    (.addErrorListener parser error-listener)
    ;; Walking from the file_input rule covers the whole module, so every function is measured in a
    ;; single pass.
    (.walk walker listener (.file_input parser))
    (let [fns-with-depth (.functionsWithDepth listener)]
      (parse-errors/trace-potential-errors file-path error-listener)
      (.removeErrorListeners parser)
      {:fn-complexity fns-with-depth})))

(defn- complexity-shapes-of [fn-complexity unqualified-py-fn-name]
  ;; A function the counter never recorded gets depth 0 and empty shapes and conditionals instead
  ;; of nil.
  (if-let [r (get fn-complexity unqualified-py-fn-name)]
    {:depth (.depth r) :shapes (.shapes r) :conditionals (.conditionals r)}
    {:depth 0 :shapes [] :conditionals []}))

(defn- conditionals-with-metadata
  "Python is a special case since we parse the whole file at once, not function by function
   like in other languages. Consequently, later steps of the analysis don't have to adust
   from relative (line number inside a function) to line numbers.
   Indicate that property by adding a meta data tag here."
  [conditionals]
  (map
    #(assoc % :absolute-line-numbers true)
    (extractor/->complex-conditional conditionals)))

(defn parse-nested-python-complexity-for [file-path input functions]
  (let [{fn-complexity :fn-complexity} (parse-nested-python file-path input)
        complexity-or-default (partial complexity-shapes-of fn-complexity)]
    (->> functions
         ;; The regex keeps the last run of word characters after an optional dot, so "Cls.method"
         ;; gives "method"; a name ending in a non-word character gives nil and is dropped on the
         ;; next line.
         (map (fn [{:keys [name] :as v}] (assoc v :unqualified-py-fn-name (second (re-find #"\.?(\w+)$" name)))))
         (remove #(nil? (:unqualified-py-fn-name %)))
         (map (fn [{:keys [unqualified-py-fn-name] :as v}]
                (let [{:keys [depth shapes conditionals]} (complexity-or-default unqualified-py-fn-name)]
                  (-> v
                      ;; The depth is stored as a string, not a number.
                      (assoc :nested-complexity (str depth))
                      (assoc :nesting-shape (extractor/->nesting-shape shapes))
                      (assoc :complex-conditionals (conditionals-with-metadata conditionals))))))
         ;; The temporary lookup key is removed so only the added complexity fields remain.
         (map #(dissoc % :unqualified-py-fn-name)))))
