;; Instance-wide network settings stored in the instance_network_settings table: whether the
;; instance runs in offline mode, i.e. makes no calls to outside services.
(ns lorvanor.features.network.network-feature
  (:require [clojure.java.jdbc :as jdbc]))

(defn global-offline-mode?
  "True when offline mode is switched on for the whole instance; false when it is off or was never
  set."
  [db-spec]
  (boolean (:offline_mode (first (jdbc/query db-spec ["SELECT offline_mode FROM instance_network_settings WHERE id = ?" 1])))))
