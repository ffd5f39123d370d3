;; Builds per-function change records for a code-health delta. Functions from before and after a
;; change are paired. Each pair's metric values are classified into a change type, given a
;; description, and tagged with a location. change-details supplies that classification for one
;; metric key and passes it to change-details*.
(ns hotspots-x-ray.recommendations.code-health.delta-describers.common
  (:require [clojure.set :refer [rename-keys]]
            [ixravan.delta.fn-pairer :as fn-pairer]
            [medley.core :as m]))

;; Truthiness is checked before any comparison, and 0 counts as truthy, so a before value of 0 and
;; an after value of 3 gives "degraded", not "introduced". A lower value counts as "improved".
(defn change-type-from [val-before val]
  (cond
    (and (not val-before) val) "introduced"
    (and val-before (not val)) "fixed"
    (> val-before val) "improved"
    (< val-before val) "degraded"
    :else "unchanged"))

(defn ->location [old-fn new-fn]
  (merge
   ;; The old function's lines are renamed to the *-before keys. The new function is merged last,
   ;; so its name wins as :function.
   (rename-keys (select-keys old-fn [:name :start-line :end-line]) {:name :function :start-line :start-line-before :end-line :end-line-before})
   (rename-keys (select-keys new-fn [:name :start-line :end-line]) {:name :function})))

(defn change-details*
  "Produce change details for old and new fns.
   ->details is a fn that provides :change-type and :description for
   each matched pair of old and new fn"
  [old-fns new-fns ->details]
  (let [pairs (fn-pairer/pair-fns old-fns new-fns)]
    (remove nil?
            (map  (fn [[old-fn new-fn]]
                    (merge
                     (->details old-fn new-fn)
                     {:locations [(->location old-fn new-fn)]}))
                  pairs))))

(defn change-details
  "Produce change details for old and new fns.
   ->description provides a description str for the change of value found in value-key for 
   each matched pair of old and new fn"
  [old-fns new-fns value-key ->description]
  (change-details* old-fns new-fns
                   ;; The description falls back to the old function's name when the new function
                   ;; has none.
                   (fn [{val-before value-key old-name :name} {val value-key name :name}]
                     (let [change-type (change-type-from val-before val)]
                       ;; assoc-some adds :value and :value-before only when they are non-nil.
                       (m/assoc-some
                        {:change-type change-type
                         :description (->description change-type (or name old-name) val-before val)}
                        :value val
                        :value-before val-before)))))
