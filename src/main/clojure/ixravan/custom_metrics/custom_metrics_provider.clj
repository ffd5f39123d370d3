;; Declares a protocol for supplying custom system map metrics, with one plain function per
;; protocol method that forwards its arguments unchanged, so callers go through these wrappers
;; instead of the dash-prefixed methods.
(ns ^{:doc "Defines a protocol used for extending the analysis
   with custom system map metrics."} ixravan.custom-metrics.custom-metrics-provider
  (:require [clojure.spec.alpha :as s]))

(defprotocol CustomMetricsProvider

  ;; Returns the id of this metrics provider
  (-id [this])

  ;; Returns the definitions of the metrics provided
  (-metrics [this])

  ;; Scores hotspots
  (-score-hotspots [this code-properties-fn hotspots])

  ;; Returns the validation results
  (-validation-results [this]))


(defn id [^ixravan.custom_metrics.custom_metrics_provider.CustomMetricsProvider provider]
  (-id provider))

(defn metrics [^ixravan.custom_metrics.custom_metrics_provider.CustomMetricsProvider provider]
  (-metrics provider))

;; Arguments pass straight through; the shape of the scored result is left to each implementation.
(defn score-hotspots [^ixravan.custom_metrics.custom_metrics_provider.CustomMetricsProvider provider code-properties-fn hotspots]
  (-score-hotspots provider code-properties-fn hotspots))

(defn validation-results [^ixravan.custom_metrics.custom_metrics_provider.CustomMetricsProvider provider]
  (-validation-results provider))
