(ns lorvanor.features.role.subscription-plans-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.config :as config]
            [lorvanor.features.role.subscription-plans :as plans]
            [lorvanor.features.role.user-privileges :as p]))

;; What each plan includes: standard lacks the team and integration features and analyses
;; that pro has; enterprise has everything; an unknown plan grants nothing.
(deftest plans-decide-privileges-and-features
  (is (not (plans/included-in-subscription? :standard-plan p/simulation-off-boarding)))
  (is (plans/included-in-subscription? :pro-plan p/simulation-off-boarding))
  (is (plans/included-in-subscription? :enterprise-plan :anything))
  (is (not (plans/included-in-subscription? :unknown-plan p/analysis-code-hotspots)))
  (with-redefs [config/feature-flags (constantly {:project-groups true :code-coverage? false :enable-userpilot true})]
    (is (= {:project-groups false :code-coverage? false :enable-userpilot true} (plans/feature-flags :standard-plan)))
    (is (= {:project-groups true :code-coverage? false :enable-userpilot true} (plans/feature-flags :pro-plan)))))
