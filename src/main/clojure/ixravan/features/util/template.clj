;; Renders the features' HTML views: selmer templates on the classpath with HTML-escaped variables.
(ns ixravan.features.util.template
  (:require [selmer.parser :as selmer]))

(defn render-file
  [template-path params]
  (selmer/render-file template-path params))
