;; Collects the distinguished names of a user's LDAP groups, starting from the `:memberOf`
;; attribute of user data already fetched. Unless simple search is requested, each direct group is
;; expanded upward by searching the open connection level by level, one query per group per level,
;; up to a fixed depth. The result is de-duplicated in first-seen order and returned as a vector.
(ns ^{:doc "Code related to the LDAP user group search.
  The central function is `fetch-all-user-groups` which finds all groups recursively
  (unless `simple-groups-search?` is set to true).
  The supporting function is `dn->common-name` to extract just CN from the full DN.
  The other functions can be used as necessary (usually not needed).
  
  See ldap-provider for more context."}
  lorvanor.auth.providers.ldap.ldap-groups
  (:require [clj-ldap.client :as ldap]
            [clojure.spec.alpha :as s]
            [taoensso.timbre :as log]))

(defn- ldap-groups-vec
  "Returns a vector of all the groups that given LDAP object is a member of."
  [ldap-object-data]
  (when-let [member-of (:memberOf ldap-object-data)]
    ;; `:memberOf` may come back as a single string when there is only one group, so it is wrapped
    ;; into a one-element vector. Absent data yields nil.
    (if (vector? member-of)
      member-of
      (some-> member-of vector))))

(defn- group-with-direct-parents
  "Returns all the direct parents for given ldap group."
  [connection group-dn]
  (when group-dn
    (log/tracef "group=%s: search direct parents." group-dn)
    ;; The group DN is the search base, and only the first entry is read.
    (let [group-data (first (ldap/search connection group-dn
                                         {:filter     "(&(objectClass=group))"
                                          :attributes [:cn :memberOf]}))
          group-parents (ldap-groups-vec group-data)]
      (log/tracef "group=%s: parents found: %s." group-dn group-parents)

      ;; An empty parent list becomes nil, which `mapcat` in the caller simply skips.
      (not-empty group-parents))))

(defn- group-with-all-parents
  "Returns all ancestors for given group, including the group itself.
  Searches recursively until all ancestors are found or `ttl` reaches zero."
  [connection group-dn]
  ;; `ttl` caps the climb at five parent levels, which also ends cyclic memberships. The search
  ;; made at `ttl` 0 is discarded. A group reached by two paths is listed twice here.
  (loop [groups [group-dn]
         all-groups [group-dn]
         ttl 5]
    (let [parent-groups (vec (mapcat #(group-with-direct-parents connection %) groups))]
      (if (and (pos? ttl)
               (not-empty parent-groups))
        (recur parent-groups
               (into all-groups parent-groups)
               (dec ttl))
        all-groups))))

(def ^:private common-name-pattern
  #"(?i)cn=([^,]+)")

(defn dn->common-name
  "Extracts the 'Common Name' part from the full Distinguished Name (without the prefix 'CN=')."
  [full-dn]
  (some-> full-dn
          (->> (re-find common-name-pattern))
          second))

(s/def ::ldap-dn string?)

(s/fdef fetch-all-user-groups
  :args (s/cat :connection some?
               :ldap-user-data (s/keys :opt-un [::memberOf])
               :simple-groups-search boolean?)
  :ret (s/coll-of ::ldap-dn :kind vector?))

(defn fetch-all-user-groups
  "Returns all LDAP user's groups as a vector of distinguished names (strings).
  If `simple-groups-search?` is true, then only return direct user's groups (as per its `:memberOf` attribute)
  and do not perform any further (recursive) group searches."
  [connection ldap-user-data simple-groups-search?]
  (let [direct-user-groups (ldap-groups-vec ldap-user-data)
        all-user-groups (if-not simple-groups-search?
                          ;; Each expansion includes the direct group itself.
                          (mapcat #(group-with-all-parents connection %) direct-user-groups)
                          direct-user-groups)]

    ;; Make the groups unique:
    (into [] (distinct) all-user-groups)))
