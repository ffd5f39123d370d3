;; Adapts a plain configuration map into the plugin's Context interface, so callers get its global
;; settings as SettingValue objects.
(ns clj-ixravan-plugin.configuration
  (:require [clj-ixravan-plugin.setting :as setting])
  (:import (com.ixravan.plugin.configuration Context)))

;; Wraps the global settings map entries as SettingValue instances.
(defn ->Context [{:keys [global-settings]}]
  (reify Context
    (getGlobalSettings [_this]
      ;; With no :global-settings key or a nil value, the settings list is empty.
      (if global-settings
        (map setting/->SettingValue global-settings)
        []))))
