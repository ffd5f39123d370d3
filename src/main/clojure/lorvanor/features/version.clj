;; Lazily reads the :version string from the classpath resource version.edn, falling back to
;; "0.0.0-SNAPSHOT" when it is absent, and splits that string into numeric major, minor and patch
;; parts plus an optional qualifier.
(ns ^{:doc "Use to get information about current IxraVan version."} lorvanor.features.version
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [ixravan.features.util.maps :refer [map-of]]))

;; The delay reads the resource only on the first deref, and later derefs reuse that result.
(def ixravan-version (delay (or (some-> "version.edn"
                                          io/resource
                                          slurp
                                          edn/read-string
                                          :version)
                                  "0.0.0-SNAPSHOT")))

(defn ixravan-version-data
  []
  ;; For example, "5.2.1-rc1" yields {:major 5 :minor 2 :patch 1 :q "rc1"}, and a version without a
  ;; dash suffix leaves :q nil.
  (let [[_ major minor patch q] (re-find #"^(\d+)\.(\d+)\.(\d+)(?:-(.*))?" @ixravan-version)]
    (zipmap [:major :minor :patch :q]
            [(parse-long major)
             (parse-long minor)
             (parse-long patch)
             q])))
