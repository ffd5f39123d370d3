;; Maps source-file extensions to a supported language's display name and a programming-style
;; label, and answers lookups by filename, extension or language name. One private table feeds two
;; indexes built once at load time: one keyed by extension, one by language name. Because
;; `group-by` builds both, each index value is a vector of matching entries. A filename lookup runs
;; filename → extension → first entry for that extension → language name.
(ns hotspots-x-ray.recommendations.code-health.supported-languages
  (:require [evolutionary-metrics.mining.file-patterns :as patterns]))

;; Style labels are plain strings, stored under `:style` in each table entry.
(def procedural "Procedural")
(def object-oriented "Object Oriented")
(def functional "Functional")

;; Every extension here is distinct and includes its leading dot, but language names repeat. For
;; example, ".c" and ".h" both give "C", so one name can stand for several entries.
(def ^:private languages
  [{:extension ".brs" :language-name "BrightScript" :style object-oriented}
   {:extension ".bs" :language-name "BrighterScript" :style object-oriented}
   {:extension ".java" :language-name "Java" :style object-oriented}
   {:extension ".groovy" :language-name "Groovy" :style object-oriented}
   {:extension ".cs" :language-name "C#" :style object-oriented}
   {:extension ".vb" :language-name "VB" :style object-oriented}
   {:extension ".c" :language-name "C" :style procedural}
   {:extension ".h" :language-name "C" :style procedural}
   {:extension ".cc" :language-name "C++" :style object-oriented}
   {:extension ".cpp" :language-name "C++" :style object-oriented}
   {:extension ".ipp" :language-name "C++" :style object-oriented}
   {:extension ".cxx" :language-name "C++" :style object-oriented}
   {:extension ".hh" :language-name "C++" :style object-oriented}
   {:extension ".hpp" :language-name "C++" :style object-oriented}
   {:extension ".hxx" :language-name "C++" :style object-oriented}
   {:extension ".cls" :language-name "Apex" :style object-oriented}
   {:extension ".tgr" :language-name "Apex" :style object-oriented}
   {:extension ".trigger" :language-name "Apex" :style object-oriented}
   {:extension ".clj" :language-name "Clojure" :style functional}
   {:extension ".cljs" :language-name "Clojure" :style functional}
   {:extension ".cljc" :language-name "Clojure" :style functional}
   {:extension ".dart" :language-name "Dart" :style object-oriented}
   {:extension ".efx" :language-name "RSA/RTE Fragment" :style object-oriented}
   {:extension ".emx" :language-name "RSA/RTE Model" :style object-oriented}
   {:extension ".erl" :language-name "Erlang" :style functional}
   {:extension ".ex" :language-name "Elixir" :style functional}
   {:extension ".exs" :language-name "Elixir" :style functional}
   {:extension ".go" :language-name "Go" :style procedural}
   {:extension ".kt" :language-name "Kotlin" :style functional}
   {:extension ".m" :language-name "Objective-C" :style object-oriented}
   {:extension ".mm" :language-name "Objective-C" :style object-oriented}
   {:extension ".pl" :language-name "Perl" :style procedural}
   {:extension ".pm" :language-name "Perl" :style procedural}
   {:extension ".php" :language-name "PHP" :style procedural}
   {:extension ".ps1" :language-name "PowerShell" :style procedural}
   {:extension ".psm1" :language-name "PowerShell" :style procedural}
   {:extension ".psd1" :language-name "PowerShell" :style procedural}
   {:extension ".rb" :language-name "Ruby" :style object-oriented}
   {:extension ".swift" :language-name "Swift" :style object-oriented}
   {:extension ".js" :language-name "JavaScript" :style procedural}
   {:extension ".sj" :language-name "JScript" :style procedural}
   {:extension ".ts" :language-name "TypeScript" :style procedural}
   {:extension ".jsx" :language-name "React" :style procedural}
   {:extension ".mjs" :language-name "JavaScript" :style procedural}
   {:extension ".tsx" :language-name "React" :style procedural}
   {:extension ".vue" :language-name "Vue.js" :style procedural}
   {:extension ".rs" :language-name "Rust" :style procedural}
   {:extension ".scala" :language-name "Scala" :style functional}
   {:extension ".tcl" :language-name "TCL" :style procedural}
   {:extension ".py" :language-name "Python" :style procedural}
   {:extension ".pyi" :language-name "Python" :style procedural}])

;; Each value is a vector even though extensions are unique, e.g. ".h" → [{:extension ".h"
;; :language-name "C" ...}].
(def language->meta-data
  (group-by :extension languages))

;; Used only for membership checks. "C++" maps to seven entries, one per extension.
(def language-name->meta-data
  (group-by :language-name languages))

;; Rebuilt on every call from the table, giving each extension string exactly once.
(defn supported-extensions
  []
  (set (map :extension languages)))

(defn metadata-for
  [ext]
  ;; The `{}` default makes `first` return nil for an unknown extension. Lookup is an exact,
  ;; case-sensitive string match, so ".JAVA" finds nothing.
  (-> (get language->meta-data ext {})
      (first)))

;; Takes a display name, not an extension: "C++" is true, while "c++" or ".cpp" is false.
(defn language-supported?
  [language-name]
  (some? (language-name->meta-data language-name)))

(defn filename->metadata
  [filename]
  ;; `some->` short-circuits to nil for a nil filename, or when `extension-of` yields nil.
  (some-> filename
          patterns/extension-of
          metadata-for))

(defn filename->language
  "Return the canonical supported language name based on the filename.\n  Examples:\n  * core.clj -> Clojure\n  * component.jsx -> React"
  [filename]
  ;; Yields nil for unsupported files, since the keyword lookup on nil metadata returns nil.
  (:language-name (filename->metadata filename)))
