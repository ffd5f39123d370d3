;; Renders a Selmer template file with a context map, using delimiter, escaping and missing-value
;; settings that hold only for this call.
(ns ixravan.presentation.templating
  (:require [selmer.parser :as selmer]
            [selmer.util :as su]))

(defn render [template context-map]
  ;; binding sets these dynamic vars for the current thread until rendering returns, so other
  ;; Selmer callers keep their own settings; variables are HTML-escaped and tags use {% %}
  ;; delimiters.
  (binding [su/*escape-variables* true,
            su/*tag-open* \{
            su/*tag-close* \}
            su/*filter-open* \{
            su/*filter-close* \}
            su/*tag-second* \%
            su/*short-comment-second* \#
            su/*tag-second-pattern* nil
            su/*filter-open-pattern* nil
            su/*filter-close-pattern* nil
            su/*filter-pattern* nil
            su/*tag-open-pattern* nil
            su/*tag-close-pattern* nil
            su/*tag-pattern* nil
            su/*include-pattern* nil
            su/*extends-pattern* nil
            su/*block-pattern* nil
            su/*block-super-pattern* nil
            su/*endblock-pattern* nil
            su/*missing-value-formatter* su/default-missing-value-formatter
            su/*filter-missing-values* true]
    ;; :custom-resource-path nil means the template is looked up with no custom base path.
    (selmer/render-file template context-map {:custom-resource-path nil})))
