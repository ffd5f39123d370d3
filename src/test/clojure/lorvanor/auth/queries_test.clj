(ns lorvanor.auth.queries-test
  (:require [clojure.test :refer [deftest is]]
            [cemerick.friend :as friend]
            [lorvanor.auth.providers.protocol :as protocol]
            [lorvanor.auth.queries :as queries]
            [lorvanor.auth.utils :as utils]
            [lorvanor.features.role.user-privileges :as p]))

(defn- request [roles]
  {:session {::friend/identity {:current "ann"
                                :authentications {"ann" {:username "ann" :provider "ldap" :roles roles
                                                         :principals ["ann" "Developers"]}}}}})

;; The logged-in user's identity, principals and privileges come from the request's session:
;; root privileges everywhere, project ones only in their project, admin only with full access; a
;; provider of an unknown :auth-provider/type is not connected.
(deftest request-user-privileges-and-provider
  (let [developer (request [p/analysis-code-hotspots [:project 7 p/simulation-off-boarding]])
        admin (request [p/admin-full-access])]
    (is (= #{p/analysis-code-hotspots} (queries/root-privileges-for-logged-in-user developer)))
    (is (= #{p/analysis-code-hotspots p/simulation-off-boarding} (queries/project-privileges-for-logged-in-user 7 developer)))
    (is (= #{p/analysis-code-hotspots} (queries/project-privileges-for-logged-in-user 8 developer)))
    (is (= ["ann" "ldap" "ann" ["ann" "Developers"]]
           ((juxt utils/logged-in-user utils/logged-in-provider utils/user-identity utils/user-principals) developer)))
    (is (= {:privileges [p/admin-full-access] :identity "ann" :admin? true} (utils/request->user admin)))
    (is (false? (utils/admin? developer)))
    (is (empty? (queries/root-privileges-for-logged-in-user {}))))
  (is (thrown? IllegalArgumentException (protocol/connect {:auth-provider/type "unknown"}))))
