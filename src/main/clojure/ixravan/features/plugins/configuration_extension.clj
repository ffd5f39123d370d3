;; A protocol for configuration extensions, plus public functions that each forward to the matching
;; dash-prefixed method, so callers depend on the wrappers rather than the methods.
(ns ^{:doc "Defines the protocol for interacting with configuration extensions
   that provides settings configurable in the UI."}
  ixravan.features.plugins.configuration-extension
  (:refer-clojure :exclude [name]))

(defprotocol
  ConfigurationExtension
  (-id [this])
  (-name [this])
  (-description [this])
  (-stored-settings [this])
  (-store-settings [this values]))

(defn id [this] (-id this))

;; This shadows clojure.core/name, which is why the namespace excludes it.
(defn name [this] (-name this))

(defn description [this] (-description this))

(defn stored-settings [this] (-stored-settings this))

(defn store-settings [this values] (-store-settings this values))
