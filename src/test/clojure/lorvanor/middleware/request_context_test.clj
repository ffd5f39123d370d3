;; Checks the middleware that wraps a handler, binds the Ring request while the handler runs and
;; remembers the context of the first request it sees.
(ns lorvanor.middleware.request-context-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.middleware.request-context :as request-context]))

;; The first request's context is kept for the process, and each handler sees its request.
(deftest the-first-request-context-is-captured
  ;; The private atom is reached through its var and restored in finally, so other tests see its
  ;; earlier state.
  (let [captured @#'request-context/captured-context
        before @captured
        handler (request-context/capture
                  (fn [req] [(:uri req) (:uri request-context/*ring-request*) (request-context/current-request-context)]))]
    (try
      (reset! captured nil)
      (is (= "" (request-context/current-request-context)))
      (is (= ["/a" "/a" "/app"] (handler {:uri "/a" :context "/app"})))
      (is (= ["/b" "/b" "/app"] (handler {:uri "/b" :context "/other"})))
      (is (nil? request-context/*ring-request*))
      (finally (reset! captured before)))))
