;; Filters navigation and menu entries for a project against the logged-in user's project
;; privileges; an entry with no :privilege requirement always passes.
(ns lorvanor.views.analyses.analysis-privileges
  (:require [lorvanor.auth.queries :as auth-queries]))

(defn- is-nav-item-accessible?
  [privileges item]
  (if-let [required (:privilege item)]
    ;; The privilege collection is called as a function, so a lookup returning nil means the user
    ;; lacks it.
    (not (nil? (privileges required)))
    true))

(defn filter-accessible-nav-items
  [project-id request items]
  (let [privileges (auth-queries/project-privileges-for-logged-in-user project-id request)]
    (filter (partial is-nav-item-accessible? privileges) items)))

(defn menu-items-with-insufficient-privileges
  [menu-description project-id request]
  (let [user-privileges (auth-queries/project-privileges-for-logged-in-user project-id request)]
    ;; Each entry is a [key description] pair, and only the keys of entries whose required
    ;; privilege the user lacks are kept.
    (keep (fn [p] (let [[k {:keys [privilege]}] p]
                   (if (and
                        privilege
                        (not (user-privileges privilege)))
                     k))) menu-description)))
