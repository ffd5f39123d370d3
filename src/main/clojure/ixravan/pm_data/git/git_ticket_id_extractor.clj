;; Extracts ticket ids from commit messages with the project's ticket id pattern and tells the
;; caller about every ticket date and defect it sees.
(ns ixravan.pm-data.git.git-ticket-id-extractor)

(defn- first-match [pattern s]
  (let [m (re-find pattern s)]
    (if (vector? m) (second m) m)))

(defn make-ticket-id-extractor
  "Returns a fn of a commit {:rev :date :message} that gives its ticket id, or the commit hash
   when there is no ticket id pattern."
  [{:keys [ticket-id-pattern defect-pattern]} register-ticket-date register-defect-id]
  (let [ticket-re (when (seq ticket-id-pattern) (re-pattern ticket-id-pattern))
        defect-re (when (seq defect-pattern) (re-pattern defect-pattern))]
    (fn [{:keys [rev date message]}]
      (when-let [id (if ticket-re (first-match ticket-re (str message)) rev)]
        (register-ticket-date id date)
        (when (and defect-re (re-find defect-re (str message)))
          (register-defect-id id))
        id))))
