;; Turns a project's configuration into the parameters of the evolutionary analyses.
(ns ixravan.analysis.closed-maat-proxy)

(defn- ->int [v]
  (if (string? v) (Integer/parseInt v) v))

(defn project->closed-maat-parameters
  [{:keys [minrevs maxchangesetsize temporal_coupling_across_minrevs temporal-coupling-strategy ticketidpattern]}]
  {:min-revs (->int minrevs)
   :max-changeset-size (->int maxchangesetsize)
   :min-coupled-revs (->int temporal_coupling_across_minrevs)
   :temporal-coupling-strategy temporal-coupling-strategy
   :ticket-id-pattern ticketidpattern})
