;; Stand-in for clj-ldap's clj-ldap.client (not served by Maven Central or Debian): search on an
;; UnboundID LDAP connection or pool, entries as maps of attribute keywords to a string, or a vector
;; when an attribute has several values, plus :dn.
(ns clj-ldap.client
  (:import (com.unboundid.ldap.sdk Attribute LDAPInterface SearchRequest SearchResultEntry SearchScope)))

(defn- entry->map
  [^SearchResultEntry entry]
  (into {:dn (.getDN entry)}
        (for [^Attribute attribute (.getAttributes entry)
              :let [values (vec (.getValues attribute))]]
          [(keyword (.getName attribute))
           (if (= 1 (count values)) (first values) values)])))

(defn search
  "Entries in the subtree under `base` matching the options' :filter (default (objectclass=*)),
  with the :attributes asked for (all when absent)."
  [^LDAPInterface connection ^String base {:keys [filter attributes]}]
  (let [request (SearchRequest. base
                                SearchScope/SUB
                                ^String (or filter "(objectclass=*)")
                                ^"[Ljava.lang.String;" (into-array String (map name attributes)))]
    (map entry->map (.getSearchEntries (.search connection request)))))
