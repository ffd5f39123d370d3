;; Checks the risk sentences built from a numeric risk score, the predictor shares, the size of the
;; change and the quality gate results.
(ns ixravan.delta.risk-describer-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.delta.risk-describer :as risk]))

;; The 50% and 30% in the expected sentences match the 0.5 and 0.3 shares given here.
(def predictors {:author-experience 0.5 :relative-diffusion 0.3 :commit-experience 0.5
                 :commit-diffusion 0.5 :commit-churn 0.05 :churn-relative-diffusion 0.2})

(deftest risk-sentences
  ;; A violated goal replaces the whole description, even when the score is as high as 9.
  (is (= "This change violates your planned goals!"
         (risk/describe-risk-for-humans 9 predictors {} {:quality-gates {:violates-goal true}})))
  (is (= "Low Risk: The change is low risk as it touches less code than 95% of your change sets. The risk is lower since it is an experienced author responsible for 50% of all commits in this repo."
         (risk/describe-risk-for-humans 2 predictors {:added-loc 3 :deleted-loc 1} {})))
  (is (= "Medium Risk (6 where 10 is the highest): The change involves more modules than 30% of the historic high-risk change sets. The risk is lower since it is an experienced author responsible for 50% of all commits in this repo."
         (risk/describe-risk-for-humans 6 predictors {:added-loc 3 :deleted-loc 1} {})))
  ;; No added lines combined with deletions gives its own sentence. The double space after the
  ;; colon is part of the expected text.
  (is (= "Increased risk for defects:  No code is modified, but the change set deletes (4) lines of code, which is an unusal pattern in this repo."
         (risk/describe-risk-for-humans 8 predictors {:added-loc 0 :deleted-loc 4} {}))))
