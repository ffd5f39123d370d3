;; Chooses the hotspots among files: the most frequently changed tenth of the files that changed
;; at all (at least one), most revisions first. Revisions may be numbers or the strings read from
;; a hotspots CSV.
(ns ixravan.biomarkers.candidate-selection)

(def ^:private hotspot-share 0.1)

(defn- revisions-of [{:keys [revisions]}]
  (if (string? revisions) (or (parse-long revisions) 0) (or revisions 0)))

(defn hotspots-from
  [files]
  (let [changed (sort-by revisions-of > (filter (comp pos? revisions-of) files))]
    (take (max 1 (long (Math/ceil (* hotspot-share (count changed))))) changed)))
