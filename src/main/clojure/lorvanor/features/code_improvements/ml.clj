;; Scores code improvements with an external Python classifier: predict collects each improvement's
;; training data, exec-predictor sends it as JSON on stdin to a script given the model path, and
;; the parsed output becomes each improvement's :model-score in input order.
(ns lorvanor.features.code-improvements.ml
  (:require [clojure.java.shell :refer [sh]]
            [ixravan.util.json :as json]
            [taoensso.timbre :as log]
            [lorvanor.config :as config]))

(defn- exec-predictor [python-interpreter ml-dir data]
  ;; Paths are joined by plain string concatenation, so ml-dir must end with a path separator.
  (let [script (str ml-dir "code-improvement-classifier/predict.py")
        model (str ml-dir "code-improvement-classifier/model.pkl")
        result (sh python-interpreter script model  :in (json/generate-string data))]
    ;; On a non-zero exit the error is logged and nil is returned, because the logging call is the
    ;; value of this branch.
    (if (= 0 (:exit result))
      (:out result)
      (log/errorf "Error executing predictor: %s" (:err result)))))

(defn predict [improvements & {:keys [python-interpreter ml-dir]
                               :or {python-interpreter (:ixravan-python config/env)
                                    ml-dir (:ixravan-ml-dir config/env)}}]
  (let [data (map :training-data improvements)
        predicted (try (exec-predictor python-interpreter ml-dir data) (catch Exception e (log/errorf "Error executing predictor: %s" e)))]
    ;; improvements without a matching prediction get a nil score
    (map #(assoc % :model-score %2) improvements (concat (json/parse-string predicted false) (repeat nil)))))
