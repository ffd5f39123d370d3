;; The plugins of the instance: the components of the features system that implement an extension
;; protocol.
(ns lorvanor.features.plugins.core
  (:require [ixravan.extensions.virtual-code-reviewer-extension :as vcr]
            [lorvanor.features.system :as system]))

(defn virtual-code-reviewer-extensions
  "The virtual code reviewer extensions that the features system runs, for the project's review."
  [_db-spec _project]
  (filter #(satisfies? vcr/VirtualCodeReviewerExtension %) (vals system/*system*)))
