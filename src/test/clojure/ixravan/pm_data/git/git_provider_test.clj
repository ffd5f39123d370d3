;; Builds a git-based PM provider with a ticket pattern and a link template. It extracts ticket ids
;; from commit messages and checks the issues derived from them.
(ns ixravan.pm-data.git.git-provider-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.pm-data.git.git-provider :as g]
            [lorvanor.features.project.project-defaults :as defaults]))

(deftest ticket-and-defect-ids-from-commit-messages-become-pm-data
  (let [provider (g/create (defaults/add-project-analysis-config-defaults
                            {:ticketidpattern "([A-Z]{2,}-\\d+)"
                             :ticket-id-uri-template "https://localhost/browse/{ticket-id}"}))
        extract (g/make-ticket-id-extractor provider)]
    ;; A message without a match yields nil, and a repeated id is extracted again.
    (is (= ["AB-1" nil "PROJ-30" "AB-1"]
           (map extract [{:rev "r1" :date "2024-02-03" :message "AB-1: add parser"}
                         {:rev "r2" :date "2024-02-04" :message "tidy"}
                         {:rev "r3" :date "2024-02-05" :message "Fix crash in PROJ-30"}
                         {:rev "r4" :date "2024-01-30" :message "AB-1: more"}])))
    (let [{:keys [issues provider-def]} (g/get-pm-data provider)]
      ;; Cost is counted in issues.
      (is (= "issues" (:cost-unit provider-def)))
      ;; AB-1 takes the earlier of its two commit dates, 2024-01-30. PROJ-30 carries the bug work
      ;; type while AB-1 has none, and each href fills the id into the template.
      (is (= #{{:id "AB-1" :created "2024-01-30" :work-types [] :href "https://localhost/browse/AB-1"}
               {:id "PROJ-30" :created "2024-02-05" :work-types ["bug"] :href "https://localhost/browse/PROJ-30"}}
             (set (map #(select-keys % [:id :created :work-types :href]) issues)))))))
