;; Computes the code-health version that cached analysis results are tied to. Most files get the
;; plain released version. Files in a language with its own minor version get a [major minor] pair
;; instead, so raising one language's minor version changes only that language's files.
(ns hotspots-x-ray.recommendations.code-health.code-health-version
  (:require [hotspots-x-ray.recommendations.code-health.supported-languages :as languages]
            [medley.core :as m]))

(def ^:private released-version 6)
(def ^:private rust-minor-version 1)
(def ^:private python-minor-version 2)
(def ^:private dart-minor-version 1)
(def ^:private vb-minor-version 1)
(def ^:private csharp-minor-version 4)

;; Keys are turned from extensions into languages through filename->language, so lookups go by
;; language. A ".py" file therefore yields [6 2].
(def ^:private language-specific-version
  (m/map-keys
    languages/filename->language
    {".rs" rust-minor-version
     ".py" python-minor-version
     ".dart" dart-minor-version
     ".vb" vb-minor-version
     ".cs" csharp-minor-version}))

(defn- version-depends-on-file-extension
  "Invalidating the cache is expensive for customers with
   large codebases. For smaller fixes to specific languages it's enough
   to invalidate the cache for those files. Other customers won't be impacted
   by longer analysis times."
  [_project file-name]
  (let [language (languages/filename->language file-name)]
    ;; Languages without an entry fall through to the bare number 6, not a vector.
    (if-let [minor-version (get language-specific-version language)]
      [released-version minor-version]
      released-version)))

(defn code-health-version-for
  "Let the feature flag control the version, otherwise we cannot (easily) invalidate
   the cache when toggling the flag."
  ;; Without a file name the project is ignored and only the released version is returned.
  ([_project]
   released-version)
  ([project file-name] (version-depends-on-file-extension project file-name)))
