;; Builds one plugin object implementing the reviewer, metrics and configuration protocols over a
;; shared settings atom, places it in the system under a :plugin key and checks it is found as a
;; reviewer extension.
(ns lorvanor.features.plugins.core-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.custom-metrics.custom-metrics-provider :as metrics]
            [ixravan.extensions.virtual-code-reviewer-extension :as vcr]
            [ixravan.features.plugins.configuration-extension :as configuration]
            [lorvanor.features.plugins.core :as plugins]
            [lorvanor.features.system :as system]))

;; A plugin that scores hotspots, reviews them and keeps its settings, found among the
;; components of the features system.
(deftest a-plugin-through-its-extension-protocols
  (let [settings (atom [])
        plugin (reify
                 vcr/VirtualCodeReviewerExtension
                 (-id [_] "long-files")
                 ;; Reads :max-loc from the first stored setting, so settings must be stored before
                 ;; any recommendation is asked for.
                 (-recommendations [_ {:keys [name loc]}]
                   (when (> loc (:max-loc (first @settings))) [{:title (str name " is long")}]))
                 metrics/CustomMetricsProvider
                 (-score-hotspots [_ code-properties-fn hotspots]
                   ;; code-properties-fn is called with each hotspot name; the test passes a map,
                   ;; which works as that function.
                   (map #(assoc % :loc (:loc (code-properties-fn (:name %)))) hotspots))
                 configuration/ConfigurationExtension
                 (-stored-settings [_] @settings)
                 (-store-settings [_ values] (reset! settings values)))]
    (binding [system/*system* {:ixravan.features.client.api/client {:base-url "http://api"}
                               :plugin/long-files plugin}]
      (let [[extension :as extensions] (plugins/virtual-code-reviewer-extensions {} {:id 1})
            [hotspot] (metrics/score-hotspots plugin {"a.clj" {:loc 900}} [{:name "a.clj"}])]
        ;; The stored limit of 500 is what makes a loc of 900 produce a recommendation.
        (configuration/store-settings extension [{:max-loc 500}])
        (is (= 1 (count extensions)))
        (is (= [{:title "a.clj is long"}] (vcr/recommendations extension hotspot)))))))
