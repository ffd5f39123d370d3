;; Builds analytics settings for requests with the user, license data and trial flag stubbed. It
;; checks the hashed user id, the extra fields and the page path pattern, then whether events are
;; marked internal depending on the environment.
(ns lorvanor.analytics.userpilot-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.analytics.internal :as internal]
            [lorvanor.analytics.userpilot :as userpilot]
            [lorvanor.auth.utils :as auth-utils]
            [lorvanor.config :as config]
            [lorvanor.features.license.license-feature :as license]))

;; The Userpilot settings for a request: the user known only by an id keyed with the
;; instance, and the pages it follows; internal events are marked when configured.
(deftest userpilot-settings-for-a-request
  (with-redefs [auth-utils/request->user (fn [request] {:identity (:user request)})
                license/get-instance-data (constantly {:instance-id "instance-1"})
                license/current-plan-trial? (constantly true)]
    (let [ann (:userpilot (userpilot/config {:user "ann"} {}))
          bob (:userpilot (userpilot/config {:user "bob"} {}))
          path-regex (re-pattern (:path-regex ann))]
      ;; The user id is 64 lowercase hex characters, stays the same for the same user and differs
      ;; between users.
      (is (re-matches #"[0-9a-f]{64}" (:user-id ann)))
      (is (not= (:user-id ann) (:user-id bob)))
      (is (= (:user-id ann) (:user-id (:userpilot (userpilot/config {:user "ann"} {})))))
      ;; The version is dropped from the comparison, leaving source, instance and trial flag.
      (is (= {:source "onprem" :instance-id "instance-1" :trial? true} (dissoc (:extra ann) :ixravan-version)))
      ;; The root page and the analysis pages match the pattern, while configuration pages do not.
      (is (every? #(re-find path-regex %) ["/" "/3/analyses/12" "/3/analyses/12/code/hotspots"]))
      (is (not (re-find path-regex "/3/configuration")))))
  ;; When the internal flag is present in the environment, the event gains :internal? true; when it
  ;; is absent, the event is left unchanged.
  (with-redefs [config/env (assoc config/env :x-ixravan-internal "yes")]
    (is (= {:event "login" :internal? true} (internal/wrap-internal-event {:event "login"}))))
  (with-redefs [config/env (dissoc config/env :x-ixravan-internal)]
    (is (= {:event "login"} (internal/wrap-internal-event {:event "login"})))))
