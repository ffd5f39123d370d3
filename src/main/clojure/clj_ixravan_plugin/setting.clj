;; Plugin settings as the Java SettingValue type, from the setting maps read by
;; lorvanor.features.plugins.plugin-db ({:id "a" :type "int" :value ["1" "2"]}).
(ns clj-ixravan-plugin.setting
  (:import (com.ixravan.plugin.configuration SettingValue)))

(defn ->SettingValue
  [{:keys [id type value]}]
  (reify SettingValue
    (getId [_this] id)
    (getType [_this] type)
    (getValue [_this] (vec value))))
