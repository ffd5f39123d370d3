;; Stand-in for friend's cemerick.friend (not served by Maven Central or Debian): reading the
;; identity that friend keeps in a Ring request (or its session) and checking its roles.
(ns cemerick.friend
  (:refer-clojure :exclude [identity]))

(defn identity
  "The friend identity of a request: {:current username :authentications {username auth}},
  kept under ::identity in the request or in its session."
  [m]
  (or (get m ::identity) (get-in m [:session ::identity])))

(defn current-authentication
  "The authentication of the current identity, taken from a request or an identity map."
  [identity-or-request]
  (let [id (or (identity identity-or-request) identity-or-request)]
    (get-in id [:authentications (:current id)])))

(defn authorized?
  "The first granted role of the current authentication that is (isa?) one of `roles`, else nil."
  [roles identity-or-request]
  (first (for [granted (:roles (current-authentication identity-or-request))
               required roles
               :when (isa? granted required)]
           granted)))
