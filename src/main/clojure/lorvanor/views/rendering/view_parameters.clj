;; Turns per-analysis template parameters into content paths, prefixing each local file with its
;; project and analysis before handing it to the context-aware view.
(ns lorvanor.views.rendering.view-parameters
  (:require [lorvanor.views.rendering.context-aware-view :as view]))

(defn as-analysis-content-path
  [project-id analysis-id content]
  (view/as-content-path
    ;; Builds "/<project-id>/analyses/<analysis-id>/<content>".
    (str "/" project-id
         "/analyses/" analysis-id
         "/" content)))

(defn as-expanded-parameters
  "The given parameters refer to local files.
   We need to expand them to point to URLs that
   refer to the actual analysis."
  [project-id analysis-id custom-template-parameters]
  ;; Duplicate keys collapse; the later entry wins.
  (into {} (map
             ;; Any third element, even false, makes use-raw-values a non-empty seq, so the path is
             ;; kept unexpanded.
             (fn [[k local-path & use-raw-values]]
               (if use-raw-values
                 [k local-path]
                 [k (as-analysis-content-path project-id analysis-id local-path)]))
             custom-template-parameters)))
