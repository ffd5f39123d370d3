;; Defines a license configuration value as a clj-time period.
(ns lorvanor.features.license.configuration
  (:require [clj-time.core :as tc]))

;; A three-month calendar period, so its length in days varies.
(def cut-off-age-for-active-author (tc/months 3))
