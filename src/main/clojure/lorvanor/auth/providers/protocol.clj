;; Declares the contract for authentication providers, plus a connect multimethod that builds a
;; provider from a config map according to its :auth-provider/type.
(ns ^{:doc "Implementation protocol for authentication providers.
  Defines two basic methods:
  `authenticate`
  `close`.
  There's also the multimethod `connect` which is used to create an instance of `AuthProvider`.

  See `lorvanor.auth.providers.auth-providers` ns for more details."} lorvanor.auth.providers.protocol)

(defprotocol AuthProvider
  ;; The protocol fixes neither the shape of user-spec nor the return value; each implementing
  ;; provider defines both.
  (authenticate [this user-spec])
  (close [this]))

;; Dispatches on the provider type found under :auth-provider/type
(defmulti connect
  :auth-provider/type)
