;; Builds parse functions from ANTLR lexer, parser and listener constructors.
(ns hotspots-x-ray.languages.antlr
  (:require [hotspots-x-ray.diagnostics.parse-errors :as parse-errors])
  (:import [hotspots_x_ray.diagnostics PersistentParseErrorListener]
           [org.antlr.v4.runtime CharStreams CommonTokenStream]
           [org.antlr.v4.runtime.tree ParseTreeWalker]))

(defn make-parser
  "Returns a fn of [transform file-path input] that parses the input from the rule that
   context-fn picks, walks it with a new listener and returns (transform listener)."
  [{:keys [lexer-ctor parser-ctor context-fn listener-ctor]}]
  ;; Each call builds its own lexer, parser and listeners, so parses share no state.
  (fn [transform file-path input]
    (let [lexer (lexer-ctor (CharStreams/fromString input))
          parser (parser-ctor (CommonTokenStream. lexer))
          listener (listener-ctor)
          error-listener (PersistentParseErrorListener.)]
      ;; Removing the default listeners keeps errors off the console, and only the parser gets the
      ;; collecting listener, so lexer errors are not recorded.
      (.removeErrorListeners lexer)
      (.removeErrorListeners parser)
      (.addErrorListener parser error-listener)
      ;; Calling context-fn runs the parse from its rule, and the walk then fires the listener's
      ;; callbacks over the tree.
      (.walk (ParseTreeWalker.) listener (context-fn parser))
      ;; Errors are only traced, so a file with syntax errors still returns the transform of its
      ;; listener.
      (parse-errors/trace-potential-errors file-path error-listener)
      (transform listener))))
