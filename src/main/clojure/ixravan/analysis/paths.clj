;; File names of the analysis results, relative to an analysis directory, and the functions that
;; resolve them to full paths.
(ns ixravan.analysis.paths
  (:require [clojure.java.io :as io]))

(defn as-child-path
  "Returns the path of `child` inside `parent`; an empty child gives `parent` itself."
  [parent child]
  ;; Joins the two with java.io.File, which uses the platform separator and does not make the path
  ;; absolute.
  (.getPath (io/file parent child)))

;; With analysis-dir fixed, this has the one-argument shape of the analysis-path-fn that mine-logs
;; and all-authors call with the file names below.
(defn make-analysis-path-to
  [analysis-dir file-name]
  (as-child-path analysis-dir file-name))

;; Written by mine-logs and read back by all-authors.
(def technical-vcs-log "technical_vcs_log.csv")
(def analysis-error-log-json "analysis_errors.json")
(def analysis-steps-duration-csv "analysis_steps_duration.csv")
(def author-colors-csv "author_colors.csv")
(def team-colors-csv "team_colors.csv")
(def team-knowledge-csv "team_knowledge.csv")
(def hotspots-csv "hotspots.csv")
(def last-commit-per-file-csv "last_commit_per_file.csv")
(def entity-ownership-csv-file-name "entity_ownership.csv")
(def code-bio-marker-details-json "code_biomarker_details.json")
(def full-scan-code-health-csv "full_scan_code_health.csv")
(def code-health-improvements-csv "code_health_improvements.csv")
(def code-health-trend-recommendations-json "code_health_trend_recommendations.json")
(def rising-hotspots-code-health-issues-json "rising_hotspots_code_health_issues.json")
(def system-hotspots-health-csv "system_hotspots_health.csv")
(def defects-by-file-csv "defects_by_file.csv")
;; Written by persist-pm-data, only when PM data is present.
(def pm-defects-csv "pm_defects.csv")
;; The commits whose ticket id matches a known PM issue.
(def pm-resolved-log "pm_resolved_log.csv")
(def pm-knowledge-impact-csv "pm_knowledge_impact.csv")
(def pm-issues-with-cycle-times-by-file-json "pm_issues_with_cycle_times_by_file.json")
(def pm-cycle-times-by-file-statistics-json "pm_cycle_times_by_file_statistics.json")
(def pm-cycle-times-by-arch-component-statistics-json "pm_cycle_times_by_arch_component_statistics.json")
(def pm-cycle-time-file-health-stats-csv "pm_cycle_time_file_health_stats.csv")
(def pm-cycle-time-architectural-health-stats-csv "pm_cycle_time_architectural_health_stats.csv")
