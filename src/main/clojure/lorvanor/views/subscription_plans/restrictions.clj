;; Tells apart a route that the instance's subscription plan leaves out from one that the user's
;; role forbids, and explains the plan restriction to the user.
(ns lorvanor.views.subscription-plans.restrictions
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.license.license-feature :as license]
            [lorvanor.features.role.subscription-plans :as subscription-plans]))

(defn route-restricted-by-plan?
  "True when the plan of the valid license lacks one of the privileges the route requires."
  [required-privileges]
  (let [{plan :ixravan-plan} (license/valid-license (db/persistent-connection))]
    (boolean (some #(not (subscription-plans/included-in-subscription? plan %)) required-privileges))))

(defn route-restricted-by-plan-view
  "The page body telling the user that the requested page is outside the subscription plan,
  rendered by the given `bad-request` response builder."
  [bad-request request]
  (:body (bad-request (str "The page " (:uri request) " is not included in your subscription plan."))))
