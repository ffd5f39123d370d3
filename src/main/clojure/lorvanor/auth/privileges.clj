;; Reads privileges out of the roles granted to a user. A granted role is either a privilege
;; string, which holds at the root (everywhere), or a scoped triple [:project id privilege] or
;; [:group id privilege], which holds only in that project or group. Full admin access at the root
;; reaches every project and group.
(ns ^{:doc "Selects the privileges that apply at the root, in a project or in a group,
  and answers access questions from them. See `lorvanor.features.role.user-privileges`."}
  lorvanor.auth.privileges
  (:require [lorvanor.features.role.user-privileges :as user-privileges]))

;; Keeps only vector roles whose first two items equal [scope id] and collects their third item, so
;; string roles never show up here; e.g. [:project 4 "p"] with :project and 4 gives #{"p"}. Every
;; vector role needs at least two items for subvec.
(defn- scoped-privileges
  "The privileges granted in the given scope (:project or :group) with the given id."
  [scope id granted]
  (into #{}
        (keep (fn [role]
                (when (and (vector? role) (= [scope id] (subvec role 0 2)))
                  (nth role 2))))
        granted))

(defn root-privileges-from
  "The set of privileges granted at the root."
  [granted]
  ;; Every non-vector role counts as a root privilege, so a scoped triple never reaches the root
  ;; set.
  (into #{} (remove vector?) granted))

(defn project-privileges-from
  "The set of privileges that hold in the project: the root ones and those granted in the project."
  [project-id granted]
  ;; The root set is the base and the project's scoped privileges are added to it; the set drops
  ;; duplicates.
  (into (root-privileges-from granted)
        (scoped-privileges :project project-id granted)))

(defn- admin-in?
  [granted]
  ;; Only a root grant of admin-full-access counts; a scoped triple holding that string doesn't
  ;; make an admin.
  (contains? (root-privileges-from granted) user-privileges/admin-full-access))

(defn accessible-group-id-pred
  "A predicate of a group id, true when the user is a full admin or holds a privilege in the group."
  [granted]
  ;; Admin status and the ids of groups with any scoped privilege are worked out once, when the
  ;; predicate is built, so each call is a set lookup.
  (let [admin? (admin-in? granted)
        group-ids (into #{} (keep (fn [role] (when (and (vector? role) (= :group (first role)))
                                               (second role))))
                        granted)]
    (fn [group-id]
      (or admin? (contains? group-ids group-id)))))

(defn accessible-project-id-pred
  "A predicate of a project id and its group id (may be nil), true when the user is a full admin
  or holds a privilege in the project or in its group."
  [granted]
  ;; A privilege in the project's group opens the project even without any grant in the project
  ;; itself.
  (let [group-accessible? (accessible-group-id-pred granted)
        project-ids (into #{} (keep (fn [role] (when (and (vector? role) (= :project (first role)))
                                                 (second role))))
                          granted)]
    (fn [project-id group-id]
      (or (contains? project-ids project-id)
          ;; A nil group id skips the group check, so a project outside any group needs a project
          ;; grant or full admin.
          (and (some? group-id) (group-accessible? group-id))
          ;; Unlike the group predicate, this admin check runs again on every call.
          (admin-in? granted)))))

(defn has-access-to-project?
  [project-id group-id granted]
  ;; Builds a fresh predicate on each call; for many projects, build accessible-project-id-pred
  ;; once and reuse it.
  ((accessible-project-id-pred granted) project-id group-id))

(defn has-privilege-in-group-pred
  "A predicate of a group id, true when every required privilege holds in the group (granted at
  the root or in the group), or the user is a full admin."
  [required-privileges granted]
  ;; Admin status and root privileges are computed once; the group's scoped privileges are merged
  ;; in on each call.
  (let [admin? (admin-in? granted)
        root (root-privileges-from granted)]
    (fn [group-id]
      (or admin?
          (let [held (into root (scoped-privileges :group group-id granted))]
            ;; every? is true on an empty list, so with no required privileges every group passes.
            (every? held required-privileges))))))
