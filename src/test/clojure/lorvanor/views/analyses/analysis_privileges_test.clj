;; Checks how the on-prem analysis menu is split by project privileges: with the privilege lookup
;; redefined, project 5 grants only code hotspots and any other project grants none.
(ns lorvanor.views.analyses.analysis-privileges-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.auth.queries :as auth-queries]
            [lorvanor.features.role.user-privileges :as user-privileges]
            [lorvanor.views.analyses.analysis-privileges :as analysis-privileges]
            [lorvanor.views.analyses.menu-description :as menu-description]
            [lorvanor.views.rendering.context-aware-view :as view]))

;; A user who may only see hotspots gets the menu entries without a privilege or with that
;; one, and the rest are listed as beyond the user's privileges.
(deftest analysis-menu-for-a-user-with-hotspot-access
  (with-redefs [auth-queries/project-privileges-for-logged-in-user
                (fn [project-id _request]
                  (if (= 5 project-id) #{user-privileges/analysis-code-hotspots} #{}))]
    ;; The view prefix may be nil, so it falls back to an empty string for the expected paths.
    (let [menu (menu-description/onprem-analysis-menu)
          prefix (or (view/view-prefix) "")
          request {:uri "/5/analyses/9"}
          accessible (set (map :key (analysis-privileges/filter-accessible-nav-items
                                      5 request (map (fn [[k v]] (assoc v :key k)) menu))))
          insufficient (set (analysis-privileges/menu-items-with-insufficient-privileges menu 5 request))]
      (is (= [(str prefix "/") "/analyses/" "/code/hotspots"] (get-in menu [:hotspots :path])))
      (is (= [(str prefix "/logout")] (get-in menu [:logout :path])))
      (is (every? accessible [:hotspots :critical-code :dashboard :logout :documentation]))
      (is (every? insufficient [:teams :risk :change-coupling :offboarding-simulator]))
      (is (empty? (filter accessible insufficient)))
      ;; Every menu entry lands in exactly one of the two sets.
      (is (= (count menu) (+ (count accessible) (count insufficient))))
      ;; Project 6 has no privileges, so of these three only dashboard and logout, which need none,
      ;; remain.
      (is (= #{:dashboard :logout} (set (filter #{:dashboard :logout :hotspots}
                                                (map :key (analysis-privileges/filter-accessible-nav-items
                                                            6 request (map (fn [[k v]] (assoc v :key k)) menu))))))))))
