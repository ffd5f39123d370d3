;; Stand-in for selmer's selmer.parser (not served by Maven Central or Debian): renders a classpath
;; template with {{a.b}} variables (HTML-escaped unless |safe) and {% for x in xs %} loops.
(ns selmer.parser
  (:require [clojure.java.io :as io]
            [clojure.string :as string]
            [selmer.util :as su]))

(defn- escape [s]
  (string/escape s {\& "&amp;" \< "&lt;" \> "&gt;" \" "&quot;" \' "&#39;"}))

(defn- lookup [context path]
  (get-in context (map keyword (string/split path #"\."))))

(defn- render-variables [template context]
  ;; Only {{path}} and {{path|safe}} are replaced here. Other selmer filters such as |upper, which
  ;; selmer applies, stay in the output as written, and tags other than for are not handled.
  (string/replace template #"\{\{\s*([\w.-]+)(\|safe)?\s*\}\}"
                  (fn [[tag path safe]]
                    (let [v (lookup context path)]
                      (cond (nil? v) (su/*missing-value-formatter* tag context)
                            (or safe (not su/*escape-variables*)) (str v)
                            :else (escape (str v)))))))

(defn- render-string [template context]
  (if-let [[loop-tag item path] (re-find #"\{%\s*for\s+([\w-]+)\s+in\s+([\w.-]+)\s*%\}" template)]
    (let [start (string/index-of template loop-tag)
          body-start (+ start (count loop-tag))
          end (loop [depth 1 at body-start]
                (let [[tag :as m] (re-find #"\{%\s*(for\s|endfor)" (subs template at))
                      tag-at (+ at (string/index-of (subs template at) tag))]
                  (if (string/starts-with? (second m) "endfor")
                    (if (= 1 depth) tag-at (recur (dec depth) (inc tag-at)))
                    (recur (inc depth) (inc tag-at)))))
          end-tag (re-find #"^\{%\s*endfor\s*%\}" (subs template end))
          body (subs template body-start end)]
      (str (render-variables (subs template 0 start) context)
           (apply str (map #(render-string body (assoc context (keyword item) %)) (lookup context path)))
           (render-string (subs template (+ end (count end-tag))) context)))
    (render-variables template context)))

(defn render-file
  [template context & [_options]]
  (render-string (slurp (io/resource template)) context))
