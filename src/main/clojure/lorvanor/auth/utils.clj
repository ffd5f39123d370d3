;; Reads the logged-in user's details from the Friend authentication data attached to a Ring
;; request, and checks admin privileges. The user's identity is the `:current` key of
;; `friend/identity`, and `user-authentication` uses it to pick that user's entry from
;; `:authentications`. `request->user` combines those lookups into one map.
(ns ^{:doc "Helper authentication functions extracted from `lorvanor.auth.auth`.
  This was initially done to break cyclic dependencies.
  The dependencies of this namespace should be kept minimal;
  in particular, it shouldn't depend on any 'view' namespaces."}
  lorvanor.auth.utils
  (:require [lorvanor.features.role.user-privileges :as user-privileges]
            [cemerick.friend :as friend]))

(defn logged-in-user
  "Returns username of the currently authenticated user.
  This should return the same value as `user-identity`."
  [request]
  (:username (friend/current-authentication request)))

(defn logged-in-provider
  "Returns provider of the currently authenticated user."
  [request]
  (:provider (friend/current-authentication request)))

(defn user-identity
  "Return an identity (user's primary principal name) of the logged in user.
  This should return the same value as `logged-in-user`.
  See also `user-principals`."
  [request]
  (:current (friend/identity request)))

;; Looks up the authentication stored under the current identity, so it is nil when no one is
;; logged in.
(defn user-authentication [request]
  (-> request
      friend/identity
      (get-in [:authentications (user-identity request)])))

(defn user-principals
  "Return all principals of the logged in user.
  For most IxraVan users, there will be only one principal (the same as user's identity).
  For LDAP users, there can be multiple principals, because a LDAP user can be a member of multiple groups.
  For a single (primary) principal see `user-identity`."
  [request]
  (:principals (user-authentication request)))

(defn admin?
  "Checks whether the currently authenticated user (as saved in the request)
  is an admin."
  [request]
  ;; Passes if the user holds either the `:admin` role or the full-access privilege; `boolean`
  ;; turns Friend's truthy-or-nil result into true or false.
  (boolean (friend/authorized? #{:admin user-privileges/admin-full-access} request)))

(defn admin-user?
  "Checks whether the user is an admin."
  [{:keys [privileges] :as _user}]
  ;; Unlike `admin?`, only the full-access privilege counts here; nil privileges become an empty
  ;; set and give false.
  (contains? (set privileges) user-privileges/admin-full-access))

(defn request->user
  "Convers the request with auth session data to the information about the user
  including his identity (username), principals, privileges and whether he's an admin or not."
  [request]
  ;; The privileges are taken from the authentication's `:roles`.
  (let [{:keys [roles]} (user-authentication request)]
    {:privileges roles
     :identity (user-identity request)
     :admin? (admin? request)}))
