;; One-way names for authors and files in mined data that leaves the customer.
(ns ixravan.mining-tasks.anonymization
  (:require [digest :as digest]))

(defn author [a] (digest/sha-1 (str a)))

(defn file-name [f] (digest/sha-1 (str f)))
