;; Plain functions wrap a two-method protocol, forwarding each call unchanged to whatever extension
;; implements it.
(ns ixravan.extensions.virtual-code-reviewer-extension
  "Defines a protocol used for extending the virtual code review
   with custom system map metrics."
  (:require [clojure.spec.alpha :as s]))

(defprotocol VirtualCodeReviewerExtension
  (-id [this])
  (-recommendations [this hotspot]))

(defn id [extension]
  (-id extension))

;; The hotspot passes through untouched; each implementation decides the result.
(defn recommendations [extension hotspot]
  (-recommendations extension hotspot))
