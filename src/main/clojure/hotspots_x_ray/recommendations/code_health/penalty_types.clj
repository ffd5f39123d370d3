;; The names of the code health penalties and review categories. Each name is the human-readable
;; string shown as a finding's title or category, and it is also the dispatch value of the
;; describer, description and directive multimethods.
(ns hotspots-x-ray.recommendations.code-health.penalty-types)

;; Function level issues.
(def brain-method "Brain Method")
(def bumpy-road "Bumpy Road Ahead")
(def complex-conditional "Complex Conditional")
(def complex-method "Complex Method")
(def deep-nested-complexity "Deep, Nested Complexity")
(def excess-function-arguments "Excess Number of Function Arguments")
(def large-method "Large Method")
(def primitive-obsession "Primitive Obsession")
(def string-heavy-function-arguments "String Heavy Function Arguments")

;; Duplication.
(def code-duplication "Code Duplication")
(def duplicated-function-blocks "Duplicated Function Blocks")
(def high-degree-of-code-duplication "High Degree of Code Duplication")

;; Test code.
(def duplicated-assertion-blocks "Duplicated Assertion Blocks")
(def large-assertion-blocks "Large Assertion Blocks")
(def large-emdedded-code-block "Large Embedded Code Block")

;; File and module level issues.
(def ctor-over-injection "Constructor Over-Injection")
(def declarations-in-single-file "Lines of Declarations in a Single File")
(def deep-global-nested-complexity "Deep, Global Nested Complexity")
(def functions-in-single-module "Number of Functions in a Single Module")
(def global-conditionals "Global Conditionals")
(def loc-in-single-file "Lines of Code in a Single File")
(def low-cohesion "Low Cohesion")
(def low-overall-code-complexity "Low Overall Code Complexity")
(def many-conditionals "Many Conditionals")
(def missing-arguments-abstractions "Missing Arguments Abstractions")
(def overall-code-complexity "Overall Code Complexity")
(def overall-function-size "Overall Function Size")

;; Review level findings.
(def code-health-directives "Code Health Directives")
(def code-health-degradations "Code Health Degradations")
(def code-health-improvements "Code Health Improvements")
(def custom-code-health-thresholds "Custom Code Health Thresholds")
