;; Exercises licence lookup through AWS License Manager: a third-party server built on it yields no
;; licence, and verify-license reports one error per faulty field of a stubbed licence response.
(ns lorvanor.features.license.license-feature-test
  (:require [clojure.string :as string]
            [clojure.test :refer [deftest is testing]]
            [lorvanor.features.license.aws.license-manager :as license-manager]
            [lorvanor.features.license.aws.metadata :as metadata]
            [lorvanor.features.license.license-server :as license-server]
            [lorvanor.features.license.third-party-license-server :as third-party])
  (:import (java.time Clock Instant ZoneOffset)))

(def ^:private product-id "53ace654-17fb-40ea-840b-f519bc258252")
;; Strips the dashes from the product id, reads the rest as a base-16 number and prints it in base
;; 36.
(def ^:private product-code (.toString (BigInteger. (string/replace product-id "-" "") 16) 36))
(def ^:private env {:aws-marketplace-product-code product-code :aws-instance-id "i-0abc"})

;; The AWS Marketplace route is refused by License Manager, so no licence comes from there.
(deftest licences-stay-checked
  ;; Makes the metadata's product code equal the test's own, so the product code check passes.
  (with-redefs [metadata/contract-pricing-product-code product-code]
    (let [server (assoc (third-party/configure-server (license-manager/make-license-manager env) nil)
                        :instance-id "instance-1")
          [result] (license-server/validate-license server nil {})]
      (is (= :unknown result)))))

;; A License Manager response with one licence that passes every check; merge replaces whole
;; top-level keys, so overriding :Validity or :Entitlements drops the defaults.
(defn- aws-license [overrides]
  {:Licenses [(merge {:Issuer {:KeyFingerprint license-manager/aws-marketplace-key-fingerprint}
                      :Status "AVAILABLE"
                      :Validity {:Begin "2026-01-01T00:00:00Z" :End "2027-01-01T00:00:00Z"}
                      :ProductSKU product-id
                      :ProductName "IxraVan (Contract pricing)"
                      :Entitlements [{:Name "pro_authors" :MaxCount 40} {:Name "other" :MaxCount 1}]}
                     overrides)]})

(deftest aws-licences-are-verified-before-use
  (with-redefs [metadata/contract-pricing-product-code product-code]
    ;; The clock is fixed inside the default validity year, so only the overridden fields can fail.
    (let [clock (Clock/fixed (Instant/parse "2026-06-01T00:00:00Z") ZoneOffset/UTC)
          problems #(:errors (license-manager/verify-license env (aws-license %) clock))]
      (testing "a subscription of this product, in its validity, with authors, passes"
        (is (empty? (problems {})))
        ;; end-date is the validity End in Unix seconds: 2027-01-01T00:00:00Z is 1798761600.
        (is (= {:ixravan-plan :pro-plan :authors 40 :end-date 1798761600}
               (select-keys (license-manager/aws-license->ixravan-license (aws-license {}))
                            [:ixravan-plan :authors :end-date]))))
      (testing "each fault is reported"
        (is (= 1 (count (problems {:Issuer {:KeyFingerprint "someone else"}}))))
        (is (= 1 (count (problems {:Status "EXPIRED"}))))
        (is (= 1 (count (problems {:Validity {:Begin "2025-01-01T00:00:00Z" :End "2026-01-01T00:00:00Z"}}))))
        (is (= 1 (count (problems {:ProductName "Other product"}))))
        ;; Replacing the entitlements drops pro_authors, and this single override is expected to
        ;; give two problems.
        (is (= 2 (count (problems {:Entitlements [{:Name "other" :MaxCount 3}]})))))
      ;; With no licence at all a single error comes back, its text ending in a space.
      (is (= ["No available license found "] (:errors (license-manager/verify-license env {:Licenses []} clock))))
      (is (thrown? Exception (metadata/check-product-code-and-return-product-id {:aws-marketplace-product-code "abc"}))))))
