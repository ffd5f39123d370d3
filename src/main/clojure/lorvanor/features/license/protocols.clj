;; Declares protocol signatures only, with no implementations; each function dispatches on the type
;; of its first argument, so the license servers, managers and signers defined elsewhere supply all
;; behaviour. Reloading redefines the protocol objects, which is why implementations built against
;; the old definitions stop satisfying them until re-evaluated.
(ns ^{:doc "
  Protocols related to license handling:
  -------------------------------------
  - `LicenseServer` protocol represents the basic interface for license servers
  such as ixravan-license-server and third-party-license-server.
  - `LicenseManager` protocol is useful for cases where the license key/data is NOT provided by the user,
  but by a third party like AWS License Manager.
  - `LicenseSigner` is to address the need of third-party-license-server to get a signature for license data
  fetched from the third party (such as AWS License Manager)

  IMPORTANT: when you change/load this namespace, you must re-evaluate all the implementations,
  such as ixravan-license-server, third-party-license-server, aws/license-manager, etc.
  "} lorvanor.features.license.protocols)

(defprotocol LicenseServer
  "Abstraction for remote license server validating license keys."
  (-validate-license [this license-data proxy-settings]
    "Validates license at remote license server.
    Returns the description of license state.
    If license is valid, it should return complete license data.
    If license is invalid, it should return descriptive error data.")

  (-create-trial-license [this license-data proxy-settings]
    "Requests a new trial license at the remote license server.
    Returns the new license data or error."))

(defprotocol LicenseManager
  "Provides license data, likely from a third party license API
  when we don't have any license key to validate.
  Example of such an implementation is AWS License Manager.
  Future implementations might include Azure, etc.

  Should throw an exception if it cannot fetch the license data or cannot find any valid license.
  Should NOT throw on warnings - instead, it should simply return the data and log the warnings."
  ;; Takes no license data or proxy settings, unlike the server and signer methods; failures
  ;; surface as thrown exceptions rather than as returned error data.
  (-get-license [this])
  ;; Implementations should define this alongside -get-license, since calling a protocol method the
  ;; type does not implement throws at call time.
  (-default-admin-user [this]))

(defprotocol LicenseSigner
  ;; Takes the same license-data and proxy-settings arguments as the LicenseServer methods.
  (-sign-license-data [this license-data proxy-settings]
    "Asks the server to sign the data (presumably without license key)
    to produce a signature that can be validated by the application."))
