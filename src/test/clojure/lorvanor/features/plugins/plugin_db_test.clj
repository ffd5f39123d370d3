(ns lorvanor.features.plugins.plugin-db-test
  (:require [clojure.test :refer [deftest is]]
            [clj-ixravan-plugin.configuration :as configuration]
            [lorvanor.database.db :as db]
            [lorvanor.features.plugins.plugin-db :as plugin-db]))

;; Settings are stored per scope; rewriting a setting replaces its values in that scope only,
;; analysis settings join the global and project values, and the stored global settings reach a plugin through its Context.
(deftest plugin-settings-are-stored-per-scope
  (let [conn (db/persistent-connection)
        plugin (str "plugin-" (random-uuid))
        setting (fn [id & values] {:id id :name (str id " name") :type "string" :value (vec values)})]
    (plugin-db/update-global-settings conn plugin "A plugin" [(setting "url" "http://a") (setting "tags" "x" "y")])
    (plugin-db/update-project-settings conn plugin "A plugin" 7 [(setting "url" "http://project")])
    (plugin-db/update-global-settings conn plugin "A plugin" [(setting "url" "http://b")])
    (is (= [{:id "url" :name "url name" :value ["http://b"]} {:id "tags" :name "tags name" :value ["x" "y"]}]
           (plugin-db/global-settings-for conn plugin)))
    (is (= ["http://project"] (:value (first (plugin-db/project-settings-for conn plugin 7)))))
    (is (= {"tags" ["x" "y"] "url" ["http://b" "http://project"]}
           (into {} (map (juxt :id :value)) (get (plugin-db/analysis-settings-for conn 7 nil) plugin))))
    (is (= [] (plugin-db/global-settings-for conn "no-such-plugin")))
    (let [context (configuration/->Context {:global-settings (plugin-db/global-settings-for conn plugin)})]
      (is (= [["url" ["http://b"]] ["tags" ["x" "y"]]]
             (map (juxt #(.getId %) #(.getValue %)) (.getGlobalSettings context)))))))
