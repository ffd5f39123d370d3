;; The code health rule sets that a project overrides: its global custom rules (JSON, a list of rule
;; sets) unless custom rules are disabled. The rules an analysis ran with are kept in its results,
;; so on-demand work on those results reads back the same rules.
(ns hotspots-x-ray.recommendations.code-health.user-configureable-rules
  (:require [clojure.java.io :as io]
            [clojure.string :as string]
            [ixravan.util.json :as json]))

(def ^:private rules-json "code_health_custom_rules.json")

(defn known-rule-sets
  "The project's rule sets; none when disabled or blank. Rules that don't parse as a list are
  reported as a warning and ignored."
  [report-warning-fn {:keys [global-code-health-custom-rules disable-code-health-custom-rules]}]
  (if (or disable-code-health-custom-rules (string/blank? global-code-health-custom-rules))
    []
    (let [rule-sets (try (json/parse-string global-code-health-custom-rules) (catch Exception _ nil))]
      (if (sequential? rule-sets)
        (vec rule-sets)
        (do (report-warning-fn {:description "The project's custom code health rules are not a valid JSON list of rule sets, so the default rules apply."
                                :remedy      "Correct the custom code health rules in the project configuration."})
            [])))))

(defn persist-within
  [{:keys [global-code-health-custom-rules]} {:keys [analysis-path-fn code-health-custom-rules]}]
  (json/write {:global-code-health-custom-rules global-code-health-custom-rules
               :rules code-health-custom-rules}
              (analysis-path-fn rules-json)))

(defn read-from
  "The rules stored with an analysis' results, {} for results that have none."
  [analysis-path-fn]
  (let [f (io/file (analysis-path-fn rules-json))]
    (if (.exists f) (json/read f) {})))
