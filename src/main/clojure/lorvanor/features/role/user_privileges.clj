;; Names every privilege a role can grant. A privilege is a dotted string naming its area and
;; action; roles hold sets of them, and subscription plans and views test membership by these names.
(ns ^{:doc "The privileges that roles grant, as strings.
  See `lorvanor.features.role.subscription-plans` for which plan includes which."}
  lorvanor.features.role.user-privileges)

;; Administration
(def admin-full-access "admin.full-access")
;; Every privilege is matched by exact string equality in role sets and plans, so renaming a value
;; breaks any role or plan that still holds the old text.
(def admin-activate-license "admin.activate-license")

;; Projects and groups
(def project-configuration "project.configuration")
;; The checks in lorvanor.auth.privileges use set membership, so dotted names aren't hierarchical.
;; This privilege doesn't imply the delta run below, and a shorter name covers nothing under it.
(def project-analysis-run "project.analysis.run")
(def project-delta-analysis-run "project.delta-analysis.run")
;; Granted as [:group id group-configuration] it holds only in that group; granted as a plain
;; string it holds in every group.
(def group-configuration "group.configuration")

;; Tools
(def cli-access "cli.access")
(def refactor-access "refactor.access")

;; Reports
(def report-manager "report.manager")
(def report-architect "report.architect")
(def report-qa "report.qa")
(def report-custom-configuration "report.custom.configuration")
(def report-custom-view "report.custom.view")

;; Analysis views
(def analysis-overview "analysis.overview")
(def analysis-monitor "analysis.monitor")
(def analysis-notes-read "analysis.notes.read")
(def analysis-notes-edit "analysis.notes.edit")
(def analysis-code-hotspots "analysis.code.hotspots")
(def analysis-code-code-age "analysis.code.code-age")
(def analysis-code-code-churn-trends "analysis.code.code-churn-trends")
(def analysis-code-temporal-coupling "analysis.code.temporal-coupling")
(def analysis-code-warnings "analysis.code.warnings")
(def analysis-code-quality-guide "analysis.code.quality-guide")
(def analysis-architectural-hotspots "analysis.architectural.hotspots")
(def analysis-architectural-temporal-coupling "analysis.architectural.temporal-coupling")
(def analysis-social-code-churn-by-author "analysis.social.code-churn-by-author")
(def analysis-social-modus-operandi "analysis.social.modus-operandi")
(def analysis-social-networks "analysis.social.networks")
(def analysis-social-parallel-development "analysis.social.parallel-development")
(def analysis-social-knowledge-map "analysis.social.knowledge-map")
(def analysis-social-warnings "analysis.social.warnings")
(def analysis-process-branches "analysis.process.branches")
(def analysis-delta-statistics "analysis.delta.statistics")
(def analysis-organization-teams "analysis.organization.teams")
(def analysis-project-management-costs "analysis.project-management.costs")
(def analysis-project-management-risk "analysis.project-management.risk")
(def analysis-project-management-configuration "analysis.project-management.configuration")
;; These two sit outside the analysis. prefix but are tested in the same way, by exact name.
(def delivery-performance "delivery.performance")
(def simulation-off-boarding "simulation.off-boarding")
