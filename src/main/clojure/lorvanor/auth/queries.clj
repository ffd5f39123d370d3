;; Derives the logged-in user's root-level and per-project privileges from the roles in the
;; request's Friend authentication. Both public functions read those roles through
;; granted-privileges and pass them to the privileges namespace to select the relevant ones.
(ns lorvanor.auth.queries
  (:require [lorvanor.auth.privileges :as privileges]
            [cemerick.friend :as friend]))

(defn ^:private granted-privileges
  "Returns the privileges of the currently authenticated user."
  [request]
  ;; With no authenticated user, Friend yields nil here, so the privilege helpers receive nil
  ;; roles.
  (:roles (friend/current-authentication request)))

(defn root-privileges-for-logged-in-user
  "Returns set of all user's privileges at the root for the authenticated user.
  See `lorvanor.features.role.role-feature`"
  [request]
  (privileges/root-privileges-from
   (granted-privileges request)))

(defn project-privileges-for-logged-in-user
  "Returns set of all user's privileges on a project for the authenticated user.
  See `lorvanor.features.role.role-feature`"
  [project-id request]
  (privileges/project-privileges-from
   project-id
   (granted-privileges request)))
