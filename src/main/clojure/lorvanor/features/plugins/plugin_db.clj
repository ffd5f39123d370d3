;; Stores and reads plugin configuration in three layers: extensions keyed by external id, settings
;; per extension keyed by external id, and values per setting tied to a group, a project or
;; neither. The write path upserts the extension, clears the stored values of the settings being
;; written within one scope, upserts each setting and inserts its values. Read paths resolve the
;; extension id, then query values for a scope and reshape the rows into maps keyed by external id.
;; Every call takes the same connection, passed through to the query functions as :connection.
(ns ^{:doc "Provides the API for storing and loading configuration settings"} lorvanor.features.plugins.plugin-db
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.plugins.plugin-queries :as q]))

;;--------------------------------------------------------
;; Extensions
;;--------------------------------------------------------

(defn- select-extensions [conn]
  (q/select-extensions {} {:connection conn}))

(defn- delete-extensions [conn external-id]
  (q/delete-extensions-by-external-id! {:external_id external-id} {:connection conn}))

;; Yields nil when no extension row has this external id; callers such as settings-for* rely on
;; that nil.
(defn- extension-id-for [conn external-id]
  (-> (q/select-extensions-by-external-id {:external_id external-id} {:connection conn})
      first
      :id))

(defn- upsert-extension [conn external-id name]
  ;; Tries an update first; a positive affected-row count means the extension exists, so its id is
  ;; fetched by a second query instead of inserting.
  (if (pos? (q/update-extension-by-external-id! {:external_id external-id :name name} {:connection conn}))
    (extension-id-for conn external-id)
    ;; Only reached when the update touched no rows; the new row's id comes from the insert result.
    (db/auto-generated-key-from
     (q/insert-extension<! {:external_id external-id :name name} {:connection conn}))))

;;--------------------------------------------------------
;; Settings
;;--------------------------------------------------------

(defn- select-settings [conn extension-id]
  (q/select-settings-by-extension-id {:extension_id extension-id} {:connection conn}))

(defn- delete-settings [conn extension-id]
  (q/delete-settings-by-extension-id! {:extension_id extension-id} {:connection conn}))

(defn- setting-id-for [conn extension-id external-id]
  (-> (q/select-settings-by-extension-and-external-id {:extension_id extension-id :external_id external-id} {:connection conn})
      first
      :id))

;; Same update-then-insert pattern as upsert-extension, but keyed by the pair of extension id and
;; setting external id, so equal setting ids under different extensions stay separate.
(defn- upsert-setting [conn extension-id external-id name type]
  (if (pos? (q/update-settings-by-extension-and-external-id! {:extension_id extension-id :external_id external-id :name name :type type} {:connection conn}))
    (setting-id-for conn extension-id external-id)
    (db/auto-generated-key-from
     (q/insert-setting<! {:external_id external-id :extension_id extension-id :name name :type type} {:connection conn}))))

;;--------------------------------------------------------
;; Values valid for a group, project, or globally
;;--------------------------------------------------------

(defn- select-values [conn setting-id {:keys [group-id project-id] :as _setting-scope}]
  ;; Group id is checked before project id, so a scope holding both is treated as a group scope; an
  ;; empty scope map selects global values.
  (cond
    group-id
    (q/select-values-by-setting-and-group-id {:setting_id setting-id :group_id group-id} {:connection conn})
    project-id
    (q/select-values-by-setting-and-project-id {:setting_id setting-id :project_id project-id} {:connection conn})
    :else
    (q/select-global-values-by-setting-id {:setting_id setting-id} {:connection conn})))

(defn- delete-values [conn setting-id {:keys [group-id project-id] :as _setting-scope}]
  (cond
    group-id
    (q/delete-values-by-setting-and-group-id! {:setting_id setting-id :group_id group-id} {:connection conn})
    project-id
    (q/delete-values-by-setting-and-project-id! {:setting_id setting-id :project_id project-id} {:connection conn})
    :else
    (q/delete-global-values-by-setting-id! {:setting_id setting-id} {:connection conn})))

;; Both ids are always written, so the absent one is nil, and a global value has both nil.
(defn- insert-value [conn setting-id {:keys [group-id project-id] :as _setting-scope} value]
  (q/insert-value<! {:setting_id setting-id :project_id project-id :group_id group-id :value value} {:connection conn}))

;; Uses the same precedence as select-values: group, then project, then global.
(defn- select-values-by-extension-id [conn extension-id {:keys [group-id project-id] :as _setting-scope}]
  (cond
    group-id
    (q/select-values-by-extension-and-group-id {:extension_id extension-id :group_id group-id} {:connection conn})
    project-id
    (q/select-values-by-extension-and-project-id {:extension_id extension-id :project_id project-id} {:connection conn})
    :else
    (q/select-global-values-by-extension-id {:extension_id extension-id} {:connection conn})))

;;--------------------------------------------------------
;; General update and select
;;--------------------------------------------------------

(defn- db-setting->setting-and-value [conn {:keys [id external_id name]  :as _setting} setting-scope]
  {:id external_id
   :name name
   :value
   ;; Issues one value query per setting, so reading n settings costs n+1 queries.
   (mapv :value (select-values conn id setting-scope))})

(defn- db-values->plugin-values [db-values]
  ;; Rows are grouped by setting external id; the type comes from the first row of each group.
  ;; Example: rows {a,1,"int"} and {a,2,"int"} become {:id a :value [1 2] :type "int"}.
  (mapv (fn [[external-id values]] {:id external-id :value (mapv :value values) :type (:type (first values))}) (group-by :external_id db-values)))

(defn- analysis-settings-for-extension [conn project-id group-id {external-id :external_id :as _extension}]
  (let [extension-id (extension-id-for conn external-id)]
    [external-id
     (db-values->plugin-values
      (concat
       ;; Group rows come before project rows, so a setting that has values in both scopes gets one
       ;; merged value vector with the group values first.
       (select-values-by-extension-id conn extension-id {:group-id group-id})
       (select-values-by-extension-id conn extension-id {:project-id project-id})))]))

(defn update-settings*
  "Updates settings for an extensions.
   Note that all previous values for the provided settings,
   but values for other settings for the same extension are untouched."
  [conn external-id name settings setting-scope]
  ;; The extension is upserted before anything else because settings and values hang off its id.
  (let [extension-id (upsert-extension conn external-id name)
        updated-ids (set (map :id settings))
        stored-settings (select-settings conn extension-id)]
    ;; Delete values with external ids present in settings
    (doseq [{id :id external-id :external_id} stored-settings]
      ;; Only settings named in the incoming list lose their values, and only within this scope;
      ;; other settings and scopes keep theirs.
      (when (updated-ids external-id)
        (delete-values conn id setting-scope)))
    ;; A setting whose :value is empty is still upserted, ending with no values in this scope after
    ;; the deletion above.
    (doseq [{id :id name :name type :type value :value} settings]
      (let [setting-id (upsert-setting conn extension-id id name type)]
        (doseq [v value]
          (insert-value conn setting-id setting-scope v))))))

(defn- settings-for* [conn external-id setting-scope]
  ;; An unknown extension gives an empty vector rather than nil.
  (if-let [extension-id (extension-id-for conn external-id)]
    (let [settings (select-settings conn extension-id)]
      (mapv #(db-setting->setting-and-value conn % setting-scope) settings))
    []))

;;--------------------------------------------------------
;; Public API
;;--------------------------------------------------------

(defn update-group-settings [conn external-id name group-id settings]
  (update-settings* conn external-id name settings {:group-id group-id}))

(defn update-project-settings [conn external-id name project-id settings]
  (update-settings* conn external-id name settings {:project-id project-id}))

(defn update-global-settings [conn external-id name settings]
  (update-settings* conn external-id name settings {}))

(defn group-settings-for [conn external-id group-id]
  (settings-for* conn external-id {:group-id group-id}))

(defn project-settings-for [conn external-id project-id]
  (settings-for* conn external-id {:project-id project-id}))

(defn global-settings-for [conn external-id]
  (settings-for* conn external-id {}))

(defn analysis-settings-for
  "Returns a map from plugin id to analysis (ie global and project) settings"
  [conn project-id group-id]
  ;; Each extension's id is looked up again by external id inside analysis-settings-for-extension.
  (let [extensions (select-extensions conn)]
    (into {} (map (partial analysis-settings-for-extension conn project-id group-id) extensions))))

(defn global-setting-values-for
  "Returns the global setting values for a plugin"
  [conn group-id external-id]
  ;; Values are read under the group scope built from group-id.
  (let [extension-id (extension-id-for conn external-id)]
    (db-values->plugin-values (select-values-by-extension-id conn extension-id {:group-id group-id}))))

(defn global-setting-values
  "Returns a map from plugin id to global setting values"
  [conn group-id]
  (into
   {}
   (map
    ;; Produces one map entry per stored extension, each resolved with its own lookups.
    (fn [{external-id :external_id}] [external-id (global-setting-values-for conn group-id external-id)])
    (select-extensions conn))))
