;; Mines the Git history of a project's repositories with the git command line into the
;; technical VCS log, one row per changed file in each commit, and writes the PM data that the
;; later mining steps read.
(ns ixravan.analysis.data-miner
  (:require [clojure.java.shell :as shell]
            [clojure.java.io :as io]
            [clojure.string :as str]
            [semantic-csv.core :as sc]
            [ixravan.analysis.paths :as paths]
            [ixravan.mining.age-time-now :as age]
            [ixravan.pm-data.git.git-ticket-id-extractor :as ticket-id-extractor]))

;; Put before each commit header so that the combined log output can be split into commits; the
;; numstat lines of each commit follow its header.
(def ^:private commit-prefix "--ixravan-commit--")

;; `--no-renames` makes a rename show as a deleted file and an added file. `-C` runs git in the
;; repository without changing the process's working directory.
(defn- git-log [git-client repo-path analysis-start-date]
  (let [{:keys [exit out err]} (apply shell/sh (or git-client "git") "-C" repo-path "log" "--no-renames" "--numstat"
                                      "--date=iso-strict"
                                      (str "--pretty=format:" commit-prefix "%H\t%ad\t%aN\t%aE\t%s")
                                      ;; When no start date is set, `when` gives nil as apply's
                                      ;; final argument, which adds no arguments.
                                      (when (seq analysis-start-date) [(str "--after=" analysis-start-date)]))]
    ;; A failing git command throws with its stderr, so a repository that cannot be read stops the
    ;; whole mining run.
    (when-not (zero? exit)
      (throw (ex-info (str "git log failed in " repo-path ": " err) {:repo-path repo-path})))
    out))

;; numstat prints `-` for binary files; these count as 0 lines added or deleted.
(defn- ->int [s] (if (= "-" s) 0 (Long/parseLong s)))

;; `rest` drops the text before the first commit marker. The header is split into at most 5 fields,
;; so tabs in a commit subject stay in the message.
(defn- parse-log [repo-name out ticket-id-of]
  (for [chunk (rest (str/split out (re-pattern commit-prefix)))
        :let [[header & files] (str/split-lines chunk)
              [rev date-time author email message] (str/split header #"\t" 5)
              commit {:rev rev :date (subs date-time 0 10) :message message}
              ticket-id (ticket-id-of commit)]
        file files
        :when (seq file)
        :let [[added deleted entity] (str/split file #"\t" 3)]]
    {:rev rev :date (subs date-time 0 10) :date-time date-time :author author :email email
     :entity (str repo-name "/" entity) :loc-added (->int added) :loc-deleted (->int deleted)
     :ticket-id ticket-id}))

;; Truthy when any work type of the issue is one of its provider's defect or failure labels.
(defn- defect? [{:keys [provider-def]} {:keys [work-types]}]
  (some (set (:defect-and-failure-labels provider-def)) work-types))

(defn- persist-pm-data [analysis-path-fn pm-data-coll commits]
  ;; Defects are collected across every PM data source. issue-ids holds the ids of every issue,
  ;; defect or not.
  (let [defects (for [pm-data pm-data-coll, issue (:issues pm-data) :when (defect? pm-data issue)]
                  {:id (:id issue) :created (:created issue)})
        issue-ids (set (mapcat #(map :id (:issues %)) pm-data-coll))]
    (sc/spit-csv (analysis-path-fn paths/pm-defects-csv) defects)
    (sc/spit-csv (analysis-path-fn paths/pm-resolved-log)
                 (map #(select-keys % [:entity :author :date :ticket-id :loc-added])
                      ;; Only commits whose ticket id is a known issue id go into the resolved log;
                      ;; commits with no ticket id never match.
                      (filter (comp issue-ids :ticket-id) commits)))))

(defn mine-logs
  "Mines the Git history of every repository in the project. Returns the parsed log, the path of
   the technical VCS log and the time that ages are measured from."
  [analysis-path analysis-path-fn
   {:keys [repo-paths analysis-start-date ticketidpattern] :as project}
   {:keys [git-client]} pm-data-coll time-now]
  ;; The analysis directory may not exist yet; spit-csv needs its parent directories.
  (io/make-parents (analysis-path-fn paths/technical-vcs-log))
  ;; Without a ticket id pattern every commit gets a nil ticket id. The extractor is given no-op
  ;; callbacks.
  (let [ticket-id-of (if (seq ticketidpattern)
                       (ticket-id-extractor/make-ticket-id-extractor {:ticket-id-pattern ticketidpattern} (fn [_ _]) (fn [_]))
                       (constantly nil))
        commits (vec (mapcat (fn [repo-path]
                               (parse-log (.getName (io/file repo-path))
                                          (git-log git-client repo-path analysis-start-date)
                                          ticket-id-of))
                             repo-paths))
        evo-log (analysis-path-fn paths/technical-vcs-log)]
    (sc/spit-csv evo-log commits)
    ;; The PM result files are written only when PM data is present.
    (when (seq pm-data-coll)
      (persist-pm-data analysis-path-fn pm-data-coll commits))
    {:commits commits
     :evo-log evo-log
     :age-time-now (age/age-reference-time project {:evo-log evo-log} time-now git-client)}))
