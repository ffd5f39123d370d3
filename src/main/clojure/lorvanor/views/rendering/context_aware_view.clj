;; Builds Ring responses and rendered templates whose URLs carry a path prefix, taken from config
;; or from the current request context. `render` loads the license plan, feature flags and offline
;; mode from the persistent database connection. It then merges them with caller arguments before
;; calling the template engine.
(ns lorvanor.views.rendering.context-aware-view
  (:require [lorvanor.config :refer [env] :as config]
            [lorvanor.database.db :as db]
            [lorvanor.features.license.license-feature :as license]
            [lorvanor.features.network.network-feature :as network]
            [lorvanor.features.role.subscription-plans :as subscription-plans]
            [lorvanor.features.version :as version]
            [lorvanor.middleware.request-context :as request-context]
            [ixravan.features.util.template :as template]
            [clojure.string :as string]
            [ring.util.response :as response]
            [taoensso.timbre :as log]
            [lorvanor.analytics.userpilot :as userpilot]))

(def ^:private ga-tracking-id (:google-analytics-tracking-id env))

;; Returns the configured prefix when it is not blank, otherwise the current request context, or
;; nil when both are blank or nil.
(defn view-prefix []
  (first (remove string/blank? [(:ixravan-path-prefix env)
                                (request-context/current-request-context)])))

(defn as-content-path [path]
  ;; With no prefix the path is returned unchanged; e.g. prefix "/cs" turns "/projects" into
  ;; "/cs/projects".
  (if-let [prefix (view-prefix)]
    (str prefix path)
    path))

(defn render [view-path args]
  (let [view-context (view-prefix)
        db-spec (db/persistent-connection)
        {ixravan-plan :ixravan-plan} (license/valid-license db-spec)
        feature-flags (subscription-plans/feature-flags ixravan-plan)
        offline-mode? (network/global-offline-mode? db-spec)
        template-params
        (merge {:view-context view-context
                :ixravan-version @version/ixravan-version
                :ga-tracking-id (and (not offline-mode?)
                                     ga-tracking-id)
                :support-link config/support-link
                :offline-mode offline-mode?
                :feature-flags feature-flags
                :feature-flags-js-props (config/feature-flags->js-props feature-flags)}
               ;; `when` returns nil when disabled, which `merge` ignores; caller `args` come last,
               ;; so they override every default and any Userpilot key.
               (when (and (config/ff-on? :enable-userpilot)
                          (not offline-mode?))
                 (userpilot/config request-context/*ring-request* db-spec))
               args)]
    (template/render-file view-path template-params)))

(defn redirect
  ([path]
   ;; Defaults to `:found`, which ring maps to HTTP 302.
   (redirect path :found))
  ([path status]
   (log/trace "Redirecting to " (as-content-path path))
   (-> (as-content-path path)
       (response/redirect status)
       (response/header "cache-control" "no-cache"))))

;; E.g. project 3, analysis 7, "a/b.clj" gives "/3/analyses/7/a/b.clj" before prefixing.
(defn as-exposed-analysis-file-path [project-id analysis-id analysis-file-path]
  (as-content-path (format "/%s/analyses/%s/%s" project-id analysis-id analysis-file-path)))
