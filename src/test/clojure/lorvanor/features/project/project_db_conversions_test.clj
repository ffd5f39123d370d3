;; Project DB conversions.
(ns lorvanor.features.project.project-db-conversions-test
  (:require [clojure.test :refer [deftest is testing]]
            [lorvanor.features.project.project-db-conversions :as conversions]))

(deftest delta-configuration-to-the-db-and-back
  ;; The input gives no coupling threshold or critical health rules, so they take 80 and true,
  ;; while the explicit false flag stays false.
  (let [db (conversions/readable-delta-configuration->db-format {:qg-hotspot-decline? false :always-comment true :qg-preset "strict"})
        readable (conversions/delta-configuration->readable db)]
    (testing "nil takes the configured default, an explicit false stays"
      (is (= [80 false true] ((juxt :coupling_threshold :qg_hotspot_decline :qg_critical_health_rules) db))))
    ;; Read back, keys return to readable form and the defaults survive the round trip.
    (is (= [true false 80 "strict"] ((juxt :always-comment :qg-hotspot-decline? :coupling-threshold :qg-preset) readable)))))

(deftest temporal-coupling-strategies-are-stored-as-strings
  (is (= "BY_TICKET_ID" (conversions/temporal-coupling-strategy->string :by-ticket-id)))
  ;; nil is not a strategy and throws ex-info instead of giving a string.
  (is (thrown-with-msg? clojure.lang.ExceptionInfo #"Invalid temporal coupling strategy"
                        (conversions/temporal-coupling-strategy->string nil))))
