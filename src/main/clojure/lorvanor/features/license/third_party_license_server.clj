;; Turns license data from a third-party delegate into a signed result shaped like one issued by
;; the portal. Validation goes through the record, which fetches license data from
;; `third-party-delegate` and adds the caller's instance id. It then passes that data to
;; `ixravan-license-server` for signing. A valid result gets a copy of the signature under
;; `:license-key`, and any other result is passed through untouched. Creating a trial always
;; throws.
(ns ^{:doc "LicenseServer implementation using external authority as the source of truth for the license data.\n  This is used for AWS Marketplace installations (only for the 'Contract pricing' option),\n  in which case we use AWS License Manager.\n  See our Contract Pricing product on Marketplace: https://marketplace.example/contract-pricing\n\n  Another possible use would be Azure Marketplace.\n\n  This is a thin wrapper and it simply delegates to `third-party-delegate` to fetch valid license data.\n  If that's OK, it then signs the data by using our original `ixravan-license-server` (license-portal.example);\n  this is to make the whole thing, as much as possible, similar to the usual license check flow (as if the license was issued by the portal itself).\n\n  NOTE: At the moment, we do not support trial licenses for 3rd party servers\n  and thus the `-create-trial-license` protocol function throws an exception."}
  lorvanor.features.license.third-party-license-server
  (:require [lorvanor.features.license.license-server :as license-server]
            [lorvanor.features.license.protocols :refer [LicenseManager LicenseServer]]
            [clojure.spec.alpha :as s]))

;; Makes the compiler warn about reflective interop calls in this namespace.
(set! *warn-on-reflection* true)

;; ============================================================================
;; Private functions
;; ============================================================================

(defn- fetch-license-and-sign-it-via-license-server [third-party-delegate ixravan-license-server proxy-settings instance-id]
  ;; `sign-license-data` yields a pair of classifier and payload, destructured here while `result`
  ;; keeps the whole pair for the non-valid branch. The instance id overwrites any `:instance-id`
  ;; already present in the fetched data.
  (let [license-data (license-server/get-license third-party-delegate)
        [result-classifier signed-data-or-error :as result] (license-server/sign-license-data ixravan-license-server (assoc license-data :instance-id instance-id) proxy-settings)]

    ;; When the `:valid` result comes from `license-server/sign-license-data`,
    ;; it contains `:license-data-signature` key and here we simply duplicate it
    ;; to a more standard `:license-key` key.
    (if (= :valid result-classifier)
      [result-classifier (assoc signed-data-or-error :license-key (:license-data-signature signed-data-or-error))]
      result)))

;; ============================================================================
;; The final record "class"
;; ============================================================================

(defrecord ThirdPartyLicenseServer [third-party-delegate ixravan-license-server]

  LicenseServer

  ;; Throws unconditionally, so callers must never reach this path for trial flows; the empty
  ;; ex-data map carries no detail.
  (-create-trial-license [_ _license-data _proxy-settings]
    ;; Trial licenses are not supported when using 3rd party servers.
    (throw (ex-info "Creating trial license is NOT supported when using a third party license server." {})))

  ;; `instance-id` is not a record field, so it is read from an extra key assoc'd onto this record
  ;; instance and is nil when that key is absent.
  (-validate-license [{:keys [instance-id] :as _item} _license-data proxy-settings]
    (fetch-license-and-sign-it-via-license-server third-party-delegate ixravan-license-server proxy-settings instance-id)))

;; ============================================================================
;; Public API
;; ============================================================================

;; Use an instance of this to query the 3rd party server instead of querying the license portal.
;; This license server is intended for AWS Marketplace (AWS License Manager), but it can be used for Azure Marketplace too.

(s/def ::socket-timeout (s/nilable pos-int?))
(s/def ::conn-timeout (s/nilable pos-int?))

;; Checked only when instrumented; each argument is tested with `satisfies?` against the protocols.
(s/fdef configure-server
  :args (s/cat :delegate #(satisfies? LicenseManager %)
               :ixravan-license-server #(satisfies? LicenseServer %)
               :options (s/? (s/keys :opt-un [::socket-timeout
                                              ::conn-timeout]))))

;; Performs no validation or network calls itself; fetching and signing happen only when
;; `-validate-license` runs.
(defn configure-server
  "Creates an implementation of `LicenseServer` that wraps `third-party-delegate` (LicenseManager protocol impl)
  for fetching license information from a third party (such as AWS Marketplace / License Manager)
  and then verifies and signs the license data via `ixravan-license-server`."
  [third-party-delegate ixravan-license-server]
  (->ThirdPartyLicenseServer third-party-delegate ixravan-license-server))
