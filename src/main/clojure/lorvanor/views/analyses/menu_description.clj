;; Builds the on-prem menu description as a map from menu item keyword to a path vector, optional
;; alternative match patterns and an optional required privilege. Two private helpers turn a path
;; ending into a vector of string segments headed by the current view prefix. The public function
;; calls them for every entry each time it runs. Because the map is rebuilt on every call, each
;; result reflects whatever `view/view-prefix` returns at that moment, so the function must be
;; called where that prefix is already established.
(ns ^{:doc "Definition of the paths, privilege restrictions and matches to\n  describe the contents of the analysis menu.\n\n  Structure is defined in `ixravan.features.menus`. The map\n  defined here is consumed in `ixravan.features.menus/nav-menu`."} lorvanor.views.analyses.menu-description
  (:require [lorvanor.features.role.user-privileges :as user-privileges]
            [lorvanor.views.rendering.context-aware-view :as view]
            [lorvanor.config :as config]))

;; Returns a three-segment vector rather than one string: the view prefix with a trailing slash,
;; the literal "/analyses/" and the given ending. For example, a prefix of "/app" and an ending of
;; "/results" give ["/app/", "/analyses/", "/results"]. An empty ending, as the dashboard entry
;; uses, leaves "" as the last segment. The segments stay separate so the menu consumer can combine
;; them. The same helper is mapped over lists of endings to build `:matches`, so each match pattern
;; has the same three-segment shape as a `:path`.
(defn- on-prem-analysis-path [end] [(str (view/view-prefix) "/") "/analyses/" end])

;; Returns a one-element vector with the ending appended directly to the view prefix, adding no
;; separator and no "/analyses/" segment. This makes it suitable for instance-wide pages that are
;; not tied to one analysis. For example, a prefix of "/app" gives ["/app/logout"] for "/logout"
;; and ["/app/"] for "/". The ending must therefore start with a slash for the result to form a
;; proper path.
(defn- on-prem-global-path [end] [(str (view/view-prefix) end)])

(defn onprem-analysis-menu
  []
  {:logout  {:path (on-prem-global-path "/logout")}

   :projects  {:path (on-prem-global-path  "/")}
   :project-configuration {:path [(str (view/view-prefix)  "/projects/") "/configuration"]
                           :matches [[(str (view/view-prefix)  "/projects/") "/*"]]}
   :dashboard  {:path (on-prem-analysis-path "")}

   ;; determines the absolute path segment of the button
   :code-health-dashboard {:path (on-prem-analysis-path  "/results")
                           :privilege user-privileges/analysis-code-hotspots}

   ;; determines the absolute path segment of the button
   :hotspots {:path (on-prem-analysis-path "/code/hotspots")
              :matches (map on-prem-analysis-path ["/code/hotspots/system-map/*"])
              :privilege user-privileges/analysis-code-hotspots}

   :hotspot-code-health {:privilege user-privileges/analysis-code-hotspots
                         :path (on-prem-analysis-path "/code/biomarkers")
                         :matches (map on-prem-analysis-path ["/code/hotspots/biomarkers/*" "/code/hotspots/xray"])}

   :critical-code {:path (on-prem-analysis-path  "/code/critical-code")
                   :privilege user-privileges/analysis-code-hotspots}

   :performed-refactorings  {:path (on-prem-analysis-path "/code/performed-refactorings")
                             :privilege user-privileges/analysis-code-hotspots}

   :change-coupling {:path (on-prem-analysis-path "/code/temporal-coupling")
                     :matches (map on-prem-analysis-path ["/code/temporal-coupling/*"
                                                          "/code/temporal/*"])
                     :privilege user-privileges/analysis-code-temporal-coupling}

   :architecture-hotspots {:path (on-prem-analysis-path "/architecture/hotspots")
                           :matches (map on-prem-analysis-path  ["/architecture/complexity-trend"])
                           :privilege user-privileges/analysis-architectural-hotspots}

   :architecture-change-coupling {:path (on-prem-analysis-path "/architecture/temporal-coupling")
                                  :matches (map on-prem-analysis-path ["/architecture/temporal-coupling/*"])
                                  :privilege user-privileges/analysis-architectural-temporal-coupling}

   :system-health {:path (on-prem-analysis-path "/architecture/system-health")
                   :privilege user-privileges/analysis-overview
                   :matches (map on-prem-analysis-path ["/architecture/biomarkers"
                                                        "/architecture/system-health/costs/by-component/*"])}

   :configure-architectural {:path (on-prem-analysis-path "/architecture/about")}

   :development-costs {:path (on-prem-analysis-path "/project-management/hotspots/system-level")
                       :privilege user-privileges/analysis-project-management-costs}
   :avg-development-times {:path (on-prem-analysis-path "/delivery-performance/avg-development-times")
                           :privilege user-privileges/delivery-performance}
   :technical-debt {:path (on-prem-analysis-path "/code/technical-debt/system-map")
                    :privilege user-privileges/analysis-code-hotspots}

   ;; determines the absolute path segment of the button
   :teams {:path (on-prem-analysis-path "/social/teams")
           :matches (map on-prem-analysis-path ["/social/teams/system-map"])
           :privilege user-privileges/analysis-social-knowledge-map}

   ;; determines the absolute path segment of the button
   :conways-law {:path (on-prem-analysis-path "/architecture/organization")
                 :privilege user-privileges/analysis-social-knowledge-map}

    ;; determines the absolute path segment of the button
   :individuals {:path (on-prem-analysis-path "/social/individuals/system-map")
                 :privilege user-privileges/analysis-social-knowledge-map}

   ;; determines the absolute path segment of the button
   :author-stats {:path (on-prem-analysis-path "/social/authors")
                  :matches (map on-prem-analysis-path ["/social/authors/*"])
                  :privilege user-privileges/analysis-social-code-churn-by-author }

   ;; determines the absolute path segment of the button
   :modus-operandi {:path (on-prem-analysis-path "/social/modus-operandi")
                    :privilege user-privileges/analysis-social-modus-operandi}

   :offboarding-simulator {:path (on-prem-analysis-path "/simulations/off-boarding")
                           :privilege user-privileges/simulation-off-boarding}

   :branches {:path (on-prem-analysis-path "/project-management/process/branch-statistics")
              :privilege user-privileges/analysis-process-branches}

   :analysis-data {:path (on-prem-analysis-path "/scope/analysis-data/analysis-scope")
                   :matches (map on-prem-analysis-path ["/scope/analysis-data/*"])
                   :privilege user-privileges/analysis-code-hotspots}

   :code-coverage {:path (on-prem-analysis-path "/code-coverage")}

   :system-trends {:path (on-prem-analysis-path "/scope/system-trend/by-date")
                   :matches (map on-prem-analysis-path ["/scope/system-trend/*"])
                   :privilege user-privileges/analysis-code-code-churn-trends}

   :code-health-decline-notification {:path (on-prem-analysis-path "/code/code-health-degradation")
                                      :privilege user-privileges/analysis-code-warnings}

   :prediction-code-health-decline-notification {:path (on-prem-analysis-path "/code/predicted-code-health-degradation")
                                                 :privilege user-privileges/analysis-code-warnings}

   :rising-hotspots-notification {:path (on-prem-analysis-path "/code/risingspots")
                                  :privilege user-privileges/analysis-code-warnings}

   :code-health-in-rising-hotspot-notification {:path (on-prem-analysis-path "/code/rising-hotspots-code-health-issues")
                                                :privilege user-privileges/analysis-code-warnings}

   :code-health-improved-notification {:path (on-prem-analysis-path "/code/code-health-improved")
                                       :privilege user-privileges/analysis-code-warnings}

   :complexity-trend-warning {:path (on-prem-analysis-path "/code/complexitytrendwarning")
                              :privilege user-privileges/analysis-code-warnings}

   :high-risk-commits-notification {:path (on-prem-analysis-path "/project-management/highriskcommitswarning")
                                    :privilege user-privileges/analysis-social-warnings}

   :long-lived-branch-notification {:path (on-prem-analysis-path "/project-management/branchttlwarning")
                                    :privilege user-privileges/analysis-social-warnings}

   :possible-ex-devs-notification {:path (on-prem-analysis-path "/social/exdevswarning")
                                   :privilege user-privileges/analysis-social-warnings}

   :teamless-authors-notification {:path (on-prem-analysis-path "/social/teamless-authors")
                                    :privilege user-privileges/analysis-social-warnings}

   :pr-statistics {:path (on-prem-analysis-path "/project-management/delta/statistics")
                   :privilege user-privileges/analysis-delta-statistics}

   :delivery-performance-metrics {:path (on-prem-analysis-path "/delivery-performance/metrics")
                                  :privilege user-privileges/delivery-performance}

   :risk {:path (on-prem-analysis-path "/project-management/risk/trend")
          :matches (map on-prem-analysis-path ["/project-management/risk/by-commit"])
          :privilege user-privileges/analysis-project-management-risk}

   :delivery-effectiveness {:path (on-prem-analysis-path "/social/brooks-law")
                            :matches (map on-prem-analysis-path ["/social/brooks-law/*"])
                            :privilege user-privileges/analysis-social-knowledge-map}

   :4f-dashboard  {:path (on-prem-analysis-path "/4f")}

   :team-code-alignment-explorer {:path (on-prem-analysis-path "/social/team-code-alignment-explorer")
                                  :privilege user-privileges/analysis-social-networks}

   :team-stats  {:path (on-prem-analysis-path "/social/team-statistics")
                 :matches (map on-prem-analysis-path ["/social/team-statistics/*"])
                 :privilege user-privileges/analysis-social-knowledge-map}

   :knowledge-distribution-dashboard {:path (on-prem-analysis-path "/results#knowledge-distribution")
                                      :privilege user-privileges/analysis-social-knowledge-map}

   :team-code-alignment-dashboard {:path (on-prem-analysis-path "/results#team-code-alignment")
                                   :privilege user-privileges/analysis-social-knowledge-map}

   :delivery-efficiency-dashboard {:path (on-prem-analysis-path "/results#delivery-efficiency")
                                   :privilege user-privileges/delivery-performance}

   :documentation {:path (on-prem-global-path "/docs/index.html")}
   :tutorials {:path ["https://vendor.example/resources/tutorials/"]}
   :reports-configuration {:path (on-prem-global-path "/reports/config")}

   :instance-configuration {:path (on-prem-global-path "/configuration")}

   :groups  {:path (on-prem-global-path "/groups")}
   :teams-developers-config {:path (on-prem-global-path "/developer-configurations")}
   :hotspot-goals {:path (on-prem-analysis-path  "/notes/augmented-analysis")}})
