;; The instance's licence, kept in the single row of the license table: the instance id and the
;; signed licence key an administrator activated. A licence counts only when its signature verifies
;; against the licence server's public key and its end date hasn't passed.
(ns lorvanor.features.license.license-feature
  (:require [clojure.java.jdbc :as jdbc]
            [lorvanor.features.license.license-format :as license-format]))

(defn get-instance-data
  "The instance's `:instance-id` and `:license-key`; the id is made once, when first asked for."
  [db-spec]
  (or (first (jdbc/query db-spec ["SELECT instance_id, license_key FROM license WHERE id = ?" 1]
                         {:identifiers #(.replace ^String % \_ \-)}))
      (do (jdbc/insert! db-spec :license {:id 1 :instance_id (str (random-uuid))})
          (get-instance-data db-spec))))

(defn valid-license
  "The decoded licence data when the stored key verifies and hasn't expired; nil otherwise."
  [db-spec]
  (when-let [license-key (:license-key (get-instance-data db-spec))]
    (let [license (license-format/decode-license-data license-key)]
      (when (and license (< (quot (System/currentTimeMillis) 1000) (:end-date license)))
        license))))

(defn current-plan-trial?
  [db-spec]
  (= :trial-plan (:ixravan-plan (valid-license db-spec))))
