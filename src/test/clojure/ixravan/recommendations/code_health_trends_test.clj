;; Code health trend recommendations from a full-scan CSV, with goals acknowledging declines.
(ns ixravan.recommendations.code-health-trends-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.analysis.paths :as paths]
            [ixravan.recommendations.code-health-trends :as trends]
            [ixravan.util.json :as json]
            [semantic-csv.core :as sc]))

(deftest trend-recommendations-are-written-per-category
  (let [dir (str (java.nio.file.Files/createTempDirectory "analysis" (make-array java.nio.file.attribute.FileAttribute 0)))
        path-fn (partial paths/make-analysis-path-to dir)
        destinations {:dest-file-name "summary.json"
                      :code-health-csv-file-name "declines.csv" :code-health-detailed-json-file-name "declines.json"
                      :code-health-predictions-hotspots-csv "predictions.csv" :code-health-predictions-hotspots-json "predictions.json"
                      :code-health-improvements-csv paths/code-health-improvements-csv :code-health-improvements-json "improvements.json"}]
    ;; a.clj fell 2.0 over the month and the year, b.clj rose 1.0, c.clj is the predicted file, and
    ;; d.clj fell 2.0 over the year only. e.clj fell 2.0 over the month, and f.clj has zero history
    ;; scores.
    (spit (path-fn paths/full-scan-code-health-csv)
          (str "name,now,rounded-score,month,year,loc-now\n"
               "src/a.clj,7.5,8,9.5,9.5,120\nsrc/b.clj,9.0,9,8.0,8.0,50\nsrc/c.clj,8.45,8,8.5,8.5,40\n"
               "src/d.clj,6.0,6,6.0,8.0,30\nsrc/e.clj,5.0,5,7.0,7.0,10\nsrc/f.clj,9.0,9,0,0,10\n"))
    ;; e.clj carries a supervise goal and does not appear in the results, although it declined 2.0.
    (spit (path-fn "notes.csv") "entity,category\nsrc/e.clj,supervise\n")
    ;; Only a.clj has biomarker details, and the detailed declines JSON carries them.
    (json/write {:version 1 :markers [{:name "src/a.clj" :score 8}]} (path-fn paths/code-bio-marker-details-json))
    (let [{:keys [code-health-degradations]} (trends/write-feedback-and-predictions-to-file {} {:analysis-path dir :analysis-path-fn path-fn} destinations)]
      ;; a.clj declined over both the month and the year but appears only under monthly. f.clj,
      ;; with zero history, appears nowhere.
      (is (= {:monthly [{:name "src/a.clj" :strength 2.0}] :improvements [{:name "src/b.clj" :strength 1.0}]
              :predictions ["src/c.clj"] :yearly [{:name "src/d.clj" :strength 2.0}]}
             (update code-health-degradations :predictions (partial map :name)))))
    ;; The CSV holds both declines, with every value as a string.
    (is (= #{["src/a.clj" "2.0" "9.5" "120"] ["src/d.clj" "2.0" "8.0" "30"]}
           (set (map (juxt :name :strength :last-year-high-resolution-score :lines-in-file) (sc/slurp-csv (path-fn "declines.csv"))))))
    ;; d.clj has no biomarker entry, so its marker is nil.
    (is (= #{{:name "src/a.clj" :score 8} nil} (set (:markers (json/read (path-fn "declines.json"))))))
    ;; The improvements CSV was written to the path used by has-improvement-scores?.
    (is (trends/has-improvement-scores? path-fn))))
