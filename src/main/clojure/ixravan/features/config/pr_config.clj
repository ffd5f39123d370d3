;; The configurable properties of delta analyses (pull request reviews) and of their quality gates,
;; each with its readable project key as :id and the value used when a project sets none.
(ns ixravan.features.config.pr-config)

(def general-delta-properties
  [{:id :always-comment :default false}
   {:id :coupling-threshold :default 80}
   {:id :delta-branch-name-exclusion-pattern :default ""}
   {:id :delta-ignore-other-branches :default false}
   {:id :codeowners-for-critical-code? :default false}])

(def qg-properties
  [{:id :qg-preset :default "minimal"}
   {:id :qg-hotspot-decline? :default true}
   {:id :qg-critical-health-rules? :default true}
   {:id :qg-advisory-health-rules? :default false}
   {:id :qg-new-code-health? :default false}
   {:id :qg-refactoring-goals? :default true}
   {:id :qg-supervise-goals? :default true}])
