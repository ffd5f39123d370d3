;; Collects ticket ids and defect ids from commit messages into two atoms during mining, then
;; shapes them as issue maps like an external PM provider's output. A provider from create goes to
;; make-ticket-id-extractor, whose callbacks fill the atoms as extraction runs. get-pm-data only
;; reads what has been registered so far, so it must run afterwards.
(ns ^{:doc "A PM Data Provider for fetching data from the git messages during data mining.
   This provider makes it possible to fit pattern matched extraction without an external source
   into the cost algorithms used for the other (external) providers during analysis."}
  ixravan.pm-data.git.git-provider
  (:require [clojure.string :as str]
            [ixravan.pm-data.git.git-ticket-id-extractor :as ticket-id-extractor]
            [taoensso.timbre :as log]))

;; Keeps the earliest date per id: a missing entry takes date-time, otherwise it is replaced only
;; if date-time compares strictly earlier, e.g. stored 5 with new 3 gives 3, new 7 keeps 5.
(defn update-date-for-id
  {:arglists '([m id date-time])}
  [m id date-time]
  (let [is-before? (fn [t1 t2]
                     (neg? (compare t1 t2)))]
    (update m
            id 
            (fn [t] 
              (if (or (nil? t)
                      (is-before? date-time t))
                date-time
                t)))))

;; Receives one [id date] entry of the ticket-dates map; the issue gets the "bug" work type only if
;; the extractor registered that id as a defect.
(defn- ->issue [href-template defect-ids [ticket-id ticket-date]]
  {:id ticket-id
   ;; we might have an href template, or not
   :href (when (seq href-template)
           (str/replace href-template "{ticket-id}" ticket-id))
   :created ticket-date
   ;; it would be possible to have a smarter approach for "closed".
   ;; It requires tracking each ticket, regardless of if it's a 
   ;; defect or not. For now, let's not complicate things too much:
   :closed nil 
   :status nil
   :cost 0
   :work-types (if (contains? @defect-ids ticket-id)
                 ["bug"]
                 [])
   :transitions []})

(defrecord GitProvider [project data-store])

(defn create [project]
  ;; Both stores start empty; atoms let the extractor callbacks change them while the record stays
  ;; immutable.
  (->GitProvider project {:defect-ids (atom #{})
                          :ticket-dates (atom {})}))

(defn make-ticket-id-extractor
  "Returns a ticket id extractor that stores pm data during extraction"
  {:arglists '([provider])}
  [provider]
  (let [{:keys [ticketidpattern
                hotspots-defect-mining-pattern]} (:project provider)
        {:keys [defect-ids ticket-dates]} (:data-store provider)
        register-defect-id (fn [id]
                             (swap! defect-ids conj id))
        register-ticket-date (fn [id date-time]
                               ;; swap! passes the current map as update-date-for-id's first
                               ;; argument and applies the change atomically.
                               (swap! ticket-dates update-date-for-id id date-time))]
    (let [provider-def {:ticket-id-pattern ticketidpattern
                        :defect-pattern hotspots-defect-mining-pattern}]
      (ticket-id-extractor/make-ticket-id-extractor provider-def
                                                    register-ticket-date
                                                    register-defect-id))))

(defn get-pm-data
  "Returns pm data collected during ticket id extraction"
  {:arglists '([provider])}
  [provider]
  (log/info "Use git data as pm data ")
  ;; Without a ticket id pattern, the work items are counted as commits rather than issues.
  (let [{:keys [ticketidpattern
                ticket-id-uri-template]} (:project provider)
        {:keys [defect-ids ticket-dates]} (:data-store provider)]
    {:issues (mapv (partial ->issue ticket-id-uri-template defect-ids)
                   @ticket-dates)
     :provider-def {:defect-and-failure-labels ["bug"]
                    :work-item-type (if (seq ticketidpattern) "issue" "commit")
                    :cost-unit (if (seq ticketidpattern) "issues" "commits")}}))
