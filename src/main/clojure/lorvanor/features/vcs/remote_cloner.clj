;; Where remote repositories are cloned: each remote URL gets a directory named after its host,
;; owner and repository under the project's local path for remotes. Clones use SSH with the
;; project group's private key when there is one.
(ns lorvanor.features.vcs.remote-cloner
  (:require [ixravan.url.url-utils :as url-utils]
            [ixravan.analysis.paths :as paths]))

(defn remote->local-path
  [remote local-path-for-remotes]
  (paths/as-child-path local-path-for-remotes (url-utils/repo-url->repo-id remote)))

(defn remotes->local-path
  [remotes local-path-for-remotes]
  (map #(remote->local-path % local-path-for-remotes) remotes))

(defn ssh-command-for
  "The ssh command git runs, e.g. \"ssh -i /keys/g1 -o IdentitiesOnly=yes\"; plain \"ssh\" without a key."
  [maybe-private-key-file]
  (if maybe-private-key-file
    (str "ssh -i " maybe-private-key-file " -o IdentitiesOnly=yes")
    "ssh"))
