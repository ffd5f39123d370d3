;; Specs for the user data handed to the authentication code.
(ns lorvanor.auth.specs
  (:require [clojure.spec.alpha :as s]
            [ixravan.features.util.spec :as spec]))

(s/def ::username ::spec/nonempty-string)
(s/def ::password ::spec/nonempty-string)

;; A user as given to a provider's `authenticate`: the name and password to check.
(s/def ::user-spec (s/keys :req-un [::username ::password]))
