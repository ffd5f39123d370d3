;; Suggests author aliases for authors that commit with the same email address.
(ns ixravan.author-aliases.auto-resolve
  (:require [clojure.java.io :as io]
            [semantic-csv.core :as sc]
            [ixravan.analysis.paths :as paths]))

(defn all-authors
  "The distinct {:author :email} pairs in the technical VCS log of an analysis."
  [{:keys [analysis-path-fn]}]
  ;; Rows come back with keyword keys, so select-keys can pick :author and :email.
  (let [f (analysis-path-fn paths/technical-vcs-log)]
    ;; A missing log gives an empty list, so alias suggestion finds nothing instead of failing.
    (if (.exists (io/file f))
      (distinct (map #(select-keys % [:author :email]) (sc/slurp-csv f)))
      [])))

(defn by-same-email
  "Returns the alias list followed by suggestions {:alias :name :suggested true}: an author that
   shares an email with other authors is suggested as an alias of the name one of them already
   resolves to, or else of the first of them."
  [all-authors alias-list]
  ;; alias->name maps each existing alias to its name, so an author already aliased is never
  ;; suggested again.
  (let [alias->name (into {} (map (juxt :alias :name)) alias-list)
        suggestions (for [[_ same] (group-by :email all-authors)
                          :let [names (sort (distinct (map :author same)))]
                          :when (> (count names) 1)
                          :let [target (or (some alias->name names) (first names))]
                          a names
                          :when (and (not (alias->name a)) (not= a target))]
                      {:alias a :name target :suggested true})]
    ;; Existing aliases come first, and the suggestions are appended after them unchanged.
    (concat alias-list suggestions)))
