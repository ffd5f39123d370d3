;; Starts an in-memory directory with groups linked by memberOf. It then fetches a user's groups
;; with and without recursion, and takes the common name from a distinguished name.
(ns lorvanor.auth.providers.ldap.ldap-groups-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.auth.providers.ldap.ldap-groups :as ldap-groups])
  (:import (com.unboundid.ldap.listener InMemoryDirectoryServer InMemoryDirectoryServerConfig)))

;; Builds the LDIF lines for a group entry under dc=example,dc=com, with one memberOf line per
;; parent.
(defn- group [cn & parents]
  (into-array String (concat [(str "dn: cn=" cn ",dc=example,dc=com") "objectClass: group" (str "cn: " cn)]
                             (map #(str "memberOf: cn=" % ",dc=example,dc=com") parents))))

;; A user's groups are its direct groups and, unless the simple search is asked for, their
;; ancestors found on the directory, each once.
(deftest user-groups-are-collected-recursively
  (let [server (InMemoryDirectoryServer.
                (doto (InMemoryDirectoryServerConfig. (into-array String ["dc=example,dc=com"]))
                  ;; The schema is turned off so the server accepts these group entries without
                  ;; schema checks.
                  (.setSchema nil)))]
    ;; The base entry has to exist before any entry below it can be added.
    (.add server ^"[Ljava.lang.String;" (into-array String ["dn: dc=example,dc=com" "objectClass: domain" "dc: example"]))
    (doseq [g [(group "Developers" "Engineering") (group "Engineering" "Staff") (group "Staff")
               (group "Testers" "Engineering")]]
      (.add server ^"[Ljava.lang.String;" g))
    ;; The server must be listening before getConnection can hand out a connection.
    (.startListening server)
    (try
      (with-open [connection (.getConnection server)]
        (let [user {:memberOf ["cn=Developers,dc=example,dc=com" "cn=Testers,dc=example,dc=com"]}]
          ;; Developers leads to Engineering and then Staff before Testers is visited. Engineering,
          ;; reached again through Testers, appears only once.
          (is (= ["cn=Developers,dc=example,dc=com" "cn=Engineering,dc=example,dc=com" "cn=Staff,dc=example,dc=com"
                  "cn=Testers,dc=example,dc=com"]
                 (ldap-groups/fetch-all-user-groups connection user false)))
          ;; With the simple-search flag, the direct groups come back unchanged.
          (is (= (:memberOf user) (ldap-groups/fetch-all-user-groups connection user true)))
          (is (= ["cn=Staff,dc=example,dc=com"]
                 ;; A single memberOf string is accepted as well as a vector, and Staff has no
                 ;; parents.
                 (ldap-groups/fetch-all-user-groups connection {:memberOf "cn=Staff,dc=example,dc=com"} false)))
          ;; The common name is taken from the leading CN, whatever its case.
          (is (= "Developers" (ldap-groups/dn->common-name "CN=Developers,OU=Groups,DC=example,DC=com")))))
      ;; Passing true also closes the open client connections.
      (finally (.shutDown server true)))))
