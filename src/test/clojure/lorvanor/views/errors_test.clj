;; Checks the error-handling wrappers and error responses, plus small view helpers for paths,
;; redirects, durations, dates and key case conversion.
(ns lorvanor.views.errors-test
  (:require [clojure.string :as string]
            [clojure.test :refer [deftest is testing]]
            [clj-time.core :as t]
            [lorvanor.views.errors :as errors]
            [lorvanor.views.rendering.context-aware-view :as view]
            [lorvanor.views.rendering.time :as time]
            [lorvanor.views.rendering.view-parameters :as view-parameters]
            [lorvanor.views.utils :as views-utils])
  (:import (java.io FileNotFoundException)))

;; A failing endpoint answers with the error page, and a bad request shows its reason.
(deftest failing-endpoints-answer-with-error-pages
  ;; Each wrapper takes a handler and turns the exception it throws into a response.
  (let [crashing (errors/wrap-fallback-exception (fn [_] (throw (IllegalStateException. "boom"))))
        missing (errors/wrap-content-not-found-exception (fn [_] (throw (FileNotFoundException. "x.csv"))))
        {:keys [status headers body]} (crashing {:uri "/1/analyses/2"})
        bad (errors/bad-request "Project <a> has no analyses")]
    (is (= 500 status))
    (is (= "text/html" (headers "Content-Type")))
    (is (string/includes? body "Internal error"))
    ;; A missing content file answers 403 rather than 404.
    (is (= 403 (:status (missing {:uri "/1/analyses/2/x.csv"}))))
    (is (= 400 (:status bad)))
    ;; The reason is HTML-escaped in the page body.
    (is (string/includes? (:body bad) "Project &lt;a&gt; has no analyses"))
    (is (string/includes? (:body (errors/bad-request-custom {:title "No access" :user-action "Ask your admin"}))
                          "<h1>No access</h1>"))
    ;; The JSON variant keeps the body a Clojure map.
    (is (= {:status "error" :reason "down"} (:body (errors/service-unavailable-json "down"))))))

;; Content paths, redirects and durations as the views show them.
(deftest view-paths-times-and-keys
  (let [prefix (or (view/view-prefix) "")]
    (testing "local files become paths of the analysis unless kept raw"
      (is (= {:data (str prefix "/3/analyses/7/hotspots.json") :link "https://x/y"}
             ;; A plain file name is expanded to a path under project 3 and analysis 7 behind the
             ;; view prefix; the :raw marker keeps the link as given.
             (view-parameters/as-expanded-parameters 3 7 [[:data "hotspots.json"] [:link "https://x/y" :raw]]))))
    (testing "redirects go to the prefixed path and are not cached"
      (let [{:keys [status headers]} (view/redirect "/projects")]
        (is (= 302 status))
        (is (= (str prefix "/projects") (headers "Location")))
        (is (= "no-cache" (headers "cache-control"))))))
  ;; 125 seconds is 2 minutes and 5 seconds; below a minute only seconds are shown.
  (is (= "2 min, 5 sec" (time/as-readable-duration 125)))
  (is (= "59 sec" (time/as-readable-duration 59)))
  (is (= "2026-03-04" (time/as-date-string (t/date-time 2026 3 4 10 30))))
  ;; The conversion also reaches the keys of maps nested in vectors.
  (is (= {:project-id 1 :files [{:file-name "a"}]} (views-utils/->kebab {:project_id 1 :files [{:file_name "a"}]})))
  (is (= {"projectId" 1} (views-utils/->camel {"project-id" 1}))))
