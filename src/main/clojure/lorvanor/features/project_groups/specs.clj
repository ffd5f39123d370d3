;; Specs of project groups and of the SSH keys stored for a group.
(ns lorvanor.features.project-groups.specs
  (:require [clojure.spec.alpha :as s]
            [clojure.string :as string]))

(s/def ::id pos-int?)
(s/def ::name (s/and string? (complement string/blank?)))
(s/def ::project-group (s/keys :req-un [::id ::name]))

(s/def ::group-id ::id)
(s/def ::public-key string?)
(s/def ::private-key string?)
(s/def ::public-key-path string?)
(s/def ::private-key-path string?)

;; The key texts handed in, the paths of the files they are stored in, and the public key shown.
(s/def ::group-ssh-key (s/keys :req-un [::group-id ::public-key ::private-key]))
(s/def ::group-ssh-key-pointer (s/keys :req-un [::group-id ::public-key-path ::private-key-path]))
(s/def ::group-ssh-pubkey (s/keys :req-un [::group-id ::public-key]))
