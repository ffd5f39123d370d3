;; Builds the Userpilot settings for a request. It reads the requesting user and the license's
;; instance data, then returns a map under :userpilot with a page-path pattern, an anonymized user
;; id and extra on-prem attributes.
(ns lorvanor.analytics.userpilot
  (:require [lorvanor.analytics.util :as util]
            [lorvanor.auth.utils :as auth-utils]
            [lorvanor.features.license.license-feature :as license]
            [lorvanor.features.version :as version]))

;; The user is identified to Userpilot by an anonymized form of their identity,
;; keyed by the given secret.
(defn- userpilot-user-id
  [user anonymization-secret]
  (util/anonymize-string (:identity user) anonymization-secret))

;; The database is queried twice: once for instance data and once for the trial flag.
(defn config
  [request-map db-spec]
  ;; The license's instance id serves as the anonymization secret for the user id and is also sent
  ;; unanonymized in :extra.
  (let [user (auth-utils/request->user request-map)
        {instance-id :instance-id} (license/get-instance-data db-spec)]
    {:userpilot {:token "USERPILOT-TOKEN-PLACEHOLDER"
                 :path-regex (str "/$|" ;; the start page
                                  "/\\d+/analyses/\\d+/?$|" ;; a project's analysis page
                                  "/\\d+/analyses/\\d+/code/.*") ;; the code view pages of an analysis
               :handle-events false ;; do not send events to Userpilot
               :user-id (userpilot-user-id user instance-id)
               :extra {:source "onprem"
                       :instance-id instance-id
                       :ixravan-version @version/ixravan-version
                       :trial? (license/current-plan-trial? db-spec)}}}))
