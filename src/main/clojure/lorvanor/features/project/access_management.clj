;; Narrows projects and groups to those a user may reach, reading only the user's :privileges and
;; leaving each decision to the privileges namespace. The bulk filters build one predicate per call
;; and test each item's :id, plus :group-id for projects.
(ns ^{:doc "Project access management."} lorvanor.features.project.access-management
  (:require [lorvanor.auth.privileges :as privileges]))

;; Takes the project first and the user second, the reverse of the bulk filters below.
(defn has-access-to-project?
  "Given a user and a project checks whether the user has access to the project"
  [{:keys
    [id
     group-id]
    :as _project}
   {:keys [privileges]
    :as _user}]
  (privileges/has-access-to-project? id
                                     group-id
                                     privileges))

(defn all-accessible-projects
  "Filters the projects, returning only those that are available to the specified user."
  [{:keys [privileges]
    :as _user}
   all-projects]
  (let [has-access? (privileges/accessible-project-id-pred privileges)]
    ;; filterv returns an eager vector, while both group filters return lazy sequences.
    (filterv (fn [{:keys [id group-id]}]
               (has-access? id group-id))
             all-projects)))

(defn all-accessible-groups
  "Filters the projects, returning only those that are available to the specified user."
  [{:keys [privileges]
    :as _user}
   all-groups]
  (let [has-access? (privileges/accessible-group-id-pred privileges)]
    (filter (fn [{:keys [id]}] (has-access? id))
            all-groups)))

(defn all-authorized-groups
  "Filters the groups, returning only those where the user has sufficient privileges."
  [required-privileges
   {:keys [privileges]
    :as _user}
   all-groups]
  ;; The predicate combines the required privileges with the user's, then is checked against each
  ;; group id.
  (let [has-access? (privileges/has-privilege-in-group-pred required-privileges
                                                            privileges)]
    (filter (fn [{:keys [id]}] (has-access? id))
            all-groups)))
