;; Binds the shared personal-access-token library functions to one database-backed persistence and
;; turns a token string into a user plus an auth provider. Token queries join
;; users_with_principals, so each token row also carries its owner's name and provider. Validation
;; first asks the library for a valid token. It then loads the user's principals and picks the
;; first active provider of the user's provider type, attaching that provider's role mapping. Both
;; failure paths return a map with an :error key.
(ns lorvanor.auth.pat
  (:require [lorvanor.auth.auth-db :as auth-db]
            [lorvanor.database.db :as db]
            [lorvanor.features.reports.user-principals-db :as user-principals-db]
            [ixravan.features.security.pat :as pat]
            [medley.core :as m]))

;; The column list and join clause add the owner's name and provider from users_with_principals to
;; token queries.
(def persistence (pat/->DbPATPersistence db/persistent-connection
                                         "uwp.name, uwp.provider"
                                         "join users_with_principals uwp on ut.user_id = uwp.id"))

;; Defer to the pat lib.
(def ^{:arglists '([token-id])} update-used-at
  (partial pat/update-used-at persistence))

(def ^{:arglists '([page pagelen])} all-tokens
  (partial pat/all-tokens persistence))

(def ^{:arglists '([user-id])} user-tokens
  (partial pat/user-tokens persistence))

(def ^{:arglists '([user-id token-id])} delete-token
  (partial pat/delete-token persistence))

(def ^{:arglists '([user-id expiry-days additonal-data])} create-user-token
  (partial pat/create-user-token persistence))

(def init-cleanup
  (partial pat/init-cleanup persistence))

;; Returns the first active provider whose type equals the given provider, or nil when none
;; matches.
(defn- find-provider [db-spec provider]
  (m/find-first (fn [p]
                  (let [{type    :auth-provider/type
                         active? :auth-provider/active?} p]
                    (and active? (= type provider))))
                (auth-db/all-providers db-spec)))

;; When validating a token, we return the user and the auth provider so that roles can be mapped
;; according to the role mapping for the auth provider.

(defn- get-user-data [db-spec {:keys [user-id id]}]
  (let [{:keys [provider username principals]} (user-principals-db/principals-for-user-id db-spec user-id)]
    ;; A valid token whose user's provider type has no active provider still yields the
    ;; inactive-user error.
    (if-let [auth-provider (find-provider db-spec provider)]
      {:user          {:id         user-id
                       :username   username
                       :principals principals
                       :token-id   id}
       :auth-provider (merge auth-provider {:auth-provider/role-mapping
                                            (auth-db/provider-role-mapping db-spec (:auth-provider/id auth-provider))})}

      {:error "Inactive user."})))

(defn validate [token-string]
  (if-let [db-token (pat/valid-token persistence token-string)]
    ;; The token row's user-id becomes the user's id, and its id becomes the token-id.
    (get-user-data (db/persistent-connection) db-token)
    {:error "Invalid token."}))
