;; Texts shared by several code health descriptions: the indication levels of a finding and the
;; common :where texts and explanations.
(ns hotspots-x-ray.recommendations.code-health.descriptions.shared-vocabulary)

(def indication-good "good")
(def indication-warning "warning")
(def indication-problem "problem")

(def method-smells-hierarchy-description
  (str "Function level code smells build on each other: a long function tends to become complex, "
       "and a complex function often hides deeply nested logic. Address the most severe issue first; "
       "that usually lowers the others too."))

(def all-functions-in-a-file "All functions in the file.")
(def class-design "The overall design of the file.")
(def code-comments-in-file "The code comments in the file.")
(def general-test-cases-in-a-file "The test cases in the file.")
