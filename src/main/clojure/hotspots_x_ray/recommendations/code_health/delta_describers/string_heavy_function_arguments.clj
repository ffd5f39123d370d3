;; Describes how the share of string arguments to a module's functions changed between old and new
;; code. change-details measures that share in both versions through rules, settles the change type
;; and formats a percentage message. The two defmethods register this description and the threshold
;; lookup on the api multimethods under the string-heavy-function-arguments penalty key.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.string-heavy-function-arguments
  (:require [hotspots-x-ray.recommendations.code-health.delta-describers.common :as c]
            [hotspots-x-ray.recommendations.code-health.delta-describers.api :as api]
            [hotspots-x-ray.recommendations.code-health.penalty-types :as p]
            [hotspots-x-ray.recommendations.code-health.rules :as rules]
            [medley.core :as m]))

(defn- ratio->percentage [r]
  ;; Turns a fraction into a float percentage, e.g. 1/4 becomes 25.0; the float is needed because
  ;; %f in format rejects Clojure ratios and longs.
  (-> r (* 100) float))

(defn description
  [change-type value-before value n-functions threshold]
  ;; No default branch, so any other change type throws; "unchanged" and "introduced" share the
  ;; same text and ignore value-before.
  (case change-type
    "improved"
    (format
     "The ratio of strings in function arguments decreases from %.2f%% to %.2f%%, threshold = %.1f%%"
     value-before
     value
     threshold)
    "degraded"
    (format
     "The ratio of strings in function arguments increases from %.2f%% to %.2f%%, threshold = %.1f%%"
     value-before
     value
     threshold)
    "unchanged"
    (format
     "In this module, %.1f%% of all arguments to its %d functions are strings. The threshold for string arguments is %.1f%%"
     value
     n-functions
     threshold)
    "introduced"
    (format
     "In this module, %.1f%% of all arguments to its %d functions are strings. The threshold for string arguments is %.1f%%"
     value
     n-functions
     threshold)
    "fixed"
    "The ratio of strings in function arguments is no longer above the threshold"))

(defn change-details
  [{threshold :string-fn-args-ratio :as _ths} old-code {:keys [n-functions] :as new-code} change-type]
  (let [value-before (rules/string-arguments-ratio-in old-code)
        value (rules/string-arguments-ratio-in new-code)
        change-type (if (#{"introduced" "fixed"} change-type)
                      change-type
                      (c/change-type-from value-before value))]
    [(m/assoc-some
      {:description
       (description
        change-type
        (ratio->percentage value-before)
        (ratio->percentage value)
        n-functions
        ;; The threshold is also a fraction, so 0.3 prints as 30.0%.
        (ratio->percentage threshold))
       :change-type change-type}
      :value-before value-before
      :value value)]))

(defmethod api/change-details p/string-heavy-function-arguments
  [{:keys [ths old-code new-code]} _category change-type]
  (change-details ths old-code new-code change-type))

(defmethod api/threshold p/string-heavy-function-arguments
  [{:keys [ths]} _category]
  (:string-fn-args-ratio ths))
