;; Writes a small coupling CSV to a temp directory and turns it into a JSON edge bundle, once with
;; the proximity feature flag and once without. It checks the proximity scores, their labels, and
;; the change propagation cost derived from the same CSV.
(ns ixravan.change-coupling.change-friction-test
  (:require [clojure.test :refer [deftest is]]
            [clojure.data.json :as json]
            [ixravan.change-coupling.change-friction :as f]))

(deftest coupling-csv-becomes-a-classified-edge-bundle-and-a-propagation-cost
  (let [dir (java.nio.file.Files/createTempDirectory "cf" (make-array java.nio.file.attribute.FileAttribute 0))
        csv (str (.resolve dir "coupling.csv"))
        out (str (.resolve dir "bundle.json"))]
    (try
      (spit csv (str "entity,coupled,degree,average-revs\n"
                     "src/billing/Invoice.java,src/billing/InvoiceTest.java,80,10\n"
                     "src/billing/Invoice.java,web/ui/menu.js,50,10\n"))
      (f/classified-edge-bundle-to-disk! {:feature-flag-classify-change-coupling-proximity true} csv out)
      (let [[{deps "dependencies"}] (json/read-str (slurp out))]
        ;; The test file sits next to its source in the same directory, so it scores 0.0 and is
        ;; very close. The file under a different top-level tree scores 1.0 and is very distant.
        (is (= [["src/billing/InvoiceTest.java" 0.0 "Very close"] ["web/ui/menu.js" 1.0 "Very distant"]]
               (map (juxt #(get % "name") #(get % "architectural-proximity-score")
                          #(get % "architectural-proximity-interpretation")) deps))))
      ;; Distance-weighted 50*log(10) over the full-distance sum 130*log(10).
      (is (= {:change-propagation-cost (/ 50.0 130.0)
              :change-propagation-cost-interpretation "Moderate cost: some architectural spreading of changes"}
             ;; The function is private, so the test calls it through its var.
             (#'f/calculate-change-propagation-cost-for (f/classify-coupling-in csv))))
      ;; With the flag absent, the bundle still lists dependencies but drops the proximity fields.
      (f/classified-edge-bundle-to-disk! {} csv out)
      (is (not (contains? (-> (slurp out) json/read-str first (get "dependencies") first)
                          "architectural-proximity-score")))
      (finally (run! #(.delete (java.io.File. (str %))) [csv out dir])))))
