;; Decides which privileges and features a subscription plan grants. Privilege checks go through a
;; multimethod that dispatches on the plan keyword: each plan keyword maps to a set or predicate,
;; enterprise and legacy admit everything, trial reuses the pro set, and unknown plans get nil.
;; Feature availability is narrowed only for the standard plan, and feature-flags applies that
;; check to the configured flags.
(ns lorvanor.features.role.subscription-plans
  (:require [lorvanor.config :as config]
            [lorvanor.features.role.user-privileges :as p]
            [ixravan.features.api.privileges :as api-privileges]
            [lorvanor.features.project.project-feature :as projects]
            [clojure.set :refer [union]]))

;; Sets serve as predicates here: calling one with a privilege returns that privilege when it is a
;; member, else nil.
(def ^:private standard-subscription-privilege?
  #{p/project-configuration
    p/project-analysis-run
    p/project-delta-analysis-run
    p/analysis-overview
    p/analysis-monitor
    p/cli-access
    p/report-manager
    p/analysis-social-code-churn-by-author
    p/analysis-social-modus-operandi
    p/analysis-code-temporal-coupling
    p/analysis-architectural-temporal-coupling
    p/analysis-code-hotspots
    p/analysis-code-code-age
    p/analysis-notes-read
    p/analysis-notes-edit
    p/analysis-social-networks
    p/analysis-social-parallel-development
    p/analysis-architectural-hotspots
    p/analysis-code-code-churn-trends
    p/analysis-process-branches
    p/analysis-social-knowledge-map
    p/analysis-delta-statistics
    p/analysis-social-warnings
    p/analysis-code-warnings
    p/analysis-code-quality-guide
    p/admin-activate-license
    p/admin-full-access
    p/report-architect
    p/report-qa})

;; Union makes pro a strict superset of standard, so anything added to the standard set also
;; reaches pro and trial plans.
(def ^:private pro-subscription-privilege?
  ;; pro contains the standard privileges
  (union standard-subscription-privilege?
         #{"restapi.read"
           "restapi.write"
           p/analysis-project-management-costs
           p/analysis-project-management-risk
           p/analysis-project-management-configuration
           p/refactor-access
           p/group-configuration
           p/delivery-performance
           p/report-custom-configuration
           p/report-custom-view
           p/analysis-organization-teams
           p/simulation-off-boarding}))

;; Accepts any argument, including privileges that appear in no set above.
(def ^:private enterprise-subscription-privilege?
  ;; Enterprise gets it all.
  (constantly true))

(def ^:private legacy-subscription-privilege?
  ;; Legacy plans get full access.
  (constantly true))

(defmulti included-in-subscription?
  "Returns true iff the given privilege is included in the provided subscription plan."
  (fn [subscription-plan _privilege] subscription-plan))

(defmethod included-in-subscription? :standard-plan [_ p]
  (standard-subscription-privilege? p))

(defmethod included-in-subscription? :pro-plan [_ p]
  (pro-subscription-privilege? p))

(defmethod included-in-subscription? :enterprise-plan [_ p]
  (enterprise-subscription-privilege? p))

(defmethod included-in-subscription? :legacy-plan [_ p]
  (legacy-subscription-privilege? p))

(defmethod included-in-subscription? :trial-plan [_ p]
  ;; During trials, we allow access to what pro plans contain.
  (pro-subscription-privilege? p))

;; Unrecognised plans yield nil, which callers treat as falsy, so they grant no privilege.
(defmethod included-in-subscription? :default [_ _] nil)

(def ^:private restricted-features
  [:team-analysis
   :pm-integration
   :pr-integration
   :project-groups
   :team-analyses?
   :delivery-performance?
   :software-portfolio?
   :code-coverage?])

;; Membership is by exact keyword, so :team-analysis and :team-analyses? are separate entries.
(def ^:private restricted-feature?
  (set restricted-features))

(defmulti is-feature-available?
  "True iff the subscription plan includes the named feature."
  (fn [subscription-plan _feature] subscription-plan))

;; Every plan except standard, unknown ones included, gets all features.
(defmethod is-feature-available? :default [_ _] true)

(defmethod is-feature-available? :standard-plan [_ feature]
  (if (restricted-feature? feature) false true))

(defn feature-flags
  [subscription-plan]
  (->> (config/feature-flags)
       ;; A flag switched off in config stays falsy whatever the plan; under :standard-plan,
       ;; {:code-coverage? true} becomes {:code-coverage? false}.
       (map (fn [[k v]] [k (and v (is-feature-available? subscription-plan k))]))
       (into {})))
