;; Obtains and checks a subscription license from AWS License Manager and exposes it through the
;; LicenseManager protocol. get-license looks up the expected product id from instance metadata for
;; env and lists the received licenses for that id. It then runs verify-license, throws if any
;; error is found and only logs warnings, and finally converts the single license into the domain
;; map. check-raw-license passes a map of :errors and :warnings vectors through successive checks,
;; so every failed check is reported at once. AwsLicenseManager holds only env and builds a new API
;; client on each license request; the default admin password is the EC2 instance id.
(ns ^{:doc "Implementation of LicenseManager protocol using AWS License Manager as the underlying mechanism,
  (API through which we retrieve license information).
  This is used for AWS Marketplace installations - but only for the 'Contract pricing' option:
      https://aws.amazon.com/marketplace/pp/prodview-vxusmqx3xjnik

  Note that we do not support trial licenses for AWS Marketplace contract pricing.

  [Contract pricing]
  The product code is: 4yc3tid22kktalxgwg926fas2
  The product ID/SKU (uuid) is: 53ace654-17fb-40ea-840b-f519bc258252

  CAUTION: ProductSKU (in the list-received-licenses filter and also in its response) is actually Product ID,  not product code!
  This is typically an UUID, transformed to get the product _code_.
  The steps for this are documented in Seller workshop: https://catalog.workshops.aws/mpseller/en-US/ami/list-ami-upfront-payment
  ```
      PRODUCT_CODE=$(node --eval=\"console.log(BigInt('0x${PRODUCT_ID}'.replace(/-/g,'')).toString(36));\");
      echo -e \"Product ID: ${PRODUCT_ID}
  Product code: ${PRODUCT_CODE}\";
  ```
  This product ID/SKU is what you see on Marketplace when you visit our product page:
  - https://aws.amazon.com/marketplace/pp/prodview-vxusmqx3xjnik -> Continue -> https://aws.amazon.com/marketplace/server/procurement?productId=53ace654-17fb-40ea-840b-f519bc258252

  The assumption is that we are running on an AWS machine and there's associated 'product code' available via EC2 metadata.
  The same product code is also hardcoded to make sure the instance's product code matches our product.
  That makes sure that:
  - it won't match our BYOL product listing (or a completely different marketplace product)
  - it's used on an actual AWS instance configured where our marketplace product is installed
  NOTE: for local developement, please set `:aws-instance-id` and `:aws-marketplace-product-code` in the config.

  The AWS Manager API that we use is ListReceivedLicenses instead of CheckoutLicense typically suggested in AWS docs.
  The reason is that ListReceivedLicenses is simpler and doesn't require us to know dimension (plan) in advance,
  CheckoutLicense / CheckInLicense could be useful if we want to restrict usage to a single instance,
  but that's not what we normally do anyway.

  ## RESOURCES
  - AMI products with contract pricing: https://docs.aws.amazon.com/marketplace/latest/buyerguide/buyer-ami-contracts.html 
  - Contract pricing for AMI products with AWS License Manager: https://docs.aws.amazon.com/marketplace/latest/userguide/ami-license-manager-integration.html
  - AWS Marketplace seller workshop -> Lab: List AMI products priced by upfront payment https://catalog.workshops.aws/mpseller/en-US/ami/list-ami-upfront-payment 
  - https://docs.aws.amazon.com/license-manager/latest/userguide/granted-licenses.html#manage-granted-licenses
    - Notice that licenses for AWS Marketplace subscriptions that you purchase are automatically accepted and activated.
  - A very useful blog post covering details not mentioned elsewhere: https://aws.amazon.com/blogs/awsmarketplace/aws-license-manager-integration-aws-marketplace-ami-containers-contract-pricing/
  ."}
  lorvanor.features.license.aws.license-manager
  (:require [lorvanor.features.license.aws.license-manager-api :as lm-api]
            [lorvanor.features.license.aws.metadata :as metadata]
            [lorvanor.features.license.protocols :as protocols]
            [clojure.string :as str]
            [medley.core :as m]
            [taoensso.timbre :as log])
  (:import (java.time Clock Instant)))

;; The ^Instant and ^Clock hints below let the Java interop calls resolve without reflection, so
;; this setting stays quiet.
(set! *warn-on-reflection* true)

;; The username is the same for every license; aws-license->ixravan-license and
;; default-admin-user both use it.
(def default-admin-username "aws.marketplace")

;; A license is rejected by check-raw-license unless its Issuer KeyFingerprint equals this exact
;; string.
(def aws-marketplace-key-fingerprint "aws:294406891311:AWS/Marketplace:issuer-fingerprint")

(defn- ixravan-entitlements
  "Returns only those entitlements that are directly relevant to us,
  that is the dimensions 'standard_authors' or 'pro_authors'.
  Ideally, there will only be one such entitlement."
  [entitlements]
  ;; Matching is on the exact :Name, and any other dimension is dropped. Both the check and the
  ;; conversion rely on this filter, so adding a dimension here affects both.
  (filterv
   (fn [ent] (contains? #{"standard_authors" "pro_authors"} (:Name ent)))
   entitlements))

(defn- check-raw-license
  "Checks raw license data of a _single_ license.
  Should not get nil as an input - the upper layer is supposed to deal with that."
  [env {:keys [Entitlements Issuer Status Validity ProductName ProductSKU] :as raw-license-data} ^Clock clock]
  ;; This fails with an AssertionError when assertions are enabled, rather than adding an error
  ;; entry; verify-license handles the nil case itself.
  (assert raw-license-data "Unexpected nil value passed instead of license-data!")
  ;; Each g-* binding takes the previous one and may conj one message onto it, so the order of the
  ;; bindings only sets the order of the messages. A new check must build on the last binding, or
  ;; the earlier findings are lost.
  (let [cs-entitlements          (ixravan-entitlements Entitlements)
        [Begin End]              ((juxt :Begin :End) Validity)
        now                      (Instant/now clock)
        g-init                   {:errors [] :warnings []}
        g-key                    (if (not= (:KeyFingerprint Issuer) aws-marketplace-key-fingerprint)
                                   (update g-init :errors conj (str "Invalid fingerprint: " (:KeyFingerprint Issuer)))
                                   g-init)
        g-status                 (if (not= Status "AVAILABLE")
                                   (update g-key :errors conj (str "Invalid Status: " Status))
                                   g-key)
        ;; validity must have started in the past and end in the future
        g-date                   (if (or (.isBefore  ^Instant now (Instant/parse Begin))
                                         (.isBefore (Instant/parse End) ^Instant now))
                                   (update g-status :errors conj
                                           (format "Invalid license date: current time (%s) is not between Begin and End: %s"
                                                   now [Begin End]))
                                   g-status)
        g-product                (if (or (not= ProductSKU
                                               ;; The SKU field holds the product id, so it is
                                               ;; compared with the id that the metadata lookup
                                               ;; returns for env.
                                               (metadata/check-product-code-and-return-product-id env))
                                         ;; re-matches must cover the whole string, so ProductName
                                         ;; only has to start with the literal prefix; any suffix
                                         ;; is accepted.
                                         (not (re-matches #"IxraVan.*" ProductName)))
                                   (update g-date :errors conj (str "Invalid Product: " [ProductSKU ProductName]))
                                   g-date)
        g-entitlements           (if (empty? cs-entitlements)
                                   (update g-product :errors conj "No valid entitlements found.")
                                   g-product)
        g-warnings               (if (< 1 (count cs-entitlements))
                                   (update g-entitlements :warnings conj (str "More than one valid entitlement found: " cs-entitlements))
                                   g-entitlements)
        errors                   (if-not  (some pos-int? (mapv :MaxCount cs-entitlements))
                                   (update g-warnings :errors conj
                                           (str "Invalid authors count - MaxCount must be a positive int for all entitlements: " cs-entitlements))
                                   g-warnings)]
    errors))

(defn verify-license
  "Checks the license data returned by License Manager to make sure it corresponds to a proper subscription of our product.
  `env` is used to find the expected product code.
  Returns the original data enriched with :errors and :warnings keys, possibly with [] as values."
  [env {:keys [Licenses] :as aws-license-data} ^Clock clock]
  ;; A response with two or more licenses fails this assertion, when assertions are enabled,
  ;; instead of producing an :errors entry.
  (assert (<= (count Licenses) 1)
          (format "Expected one or no available license but got %d: %s" (count Licenses) Licenses))
  ;; An empty or missing :Licenses gives nil here, which results in a single error and no warnings
  ;; key.
  (let [raw-license (first Licenses)
        errors      (if raw-license
                      (check-raw-license env raw-license clock)
                      {:errors ["No available license found "]})]
    ;; The result is the raw response with :errors and, when a license was checked, :warnings added
    ;; alongside :Licenses.
    (merge errors aws-license-data)))

(defn aws-license->ixravan-license
  "Converts raw license data received from License Manager into a suitable domain representation.
  The format is similar to what we get from portal.example/api/license/check
     {:username \"jane.doe\", :authors 5050, :end-date 1734812306, :ixravan-plan :legacy-plan ...}

  The fields :license-ref, :beneficiary-ref, and :product are somewhat issuer specific.
  For AWS marketplace they contain License ARN, Beneficiary AWS account ARN, and Marketplace product name and SKU.

  ;; Sample license data that can be returned by this function:
  {:issuer :aws
   :username \"aws.marketplace\" ; username is always hardcoded to 'aws-marketplace'
   :ixravan-plan :standard-plan
   :authors 5
   :end-date 1718427924
   :issuer-extra {
    :license-ref \"arn:aws:license-manager::294406891311:license:l-35422a6a29df4e44879e707bcc0bc0d9\"
    :beneficiary-ref \"arn:aws:iam::123456789012:root\"
    :product {:name \"IxraVan (Contract pricing)\"
              :sku \"53ace654-17fb-40ea-840b-f519bc258252\"}}}
  "
  [raw-licenses]
  ;; Only the first license is read. get-license calls this only after verification found no
  ;; errors, so at least one matching entitlement exists.
  (let [{:keys [Entitlements Validity
                LicenseArn Beneficiary
                ProductName ProductSKU]} (get-in raw-licenses [:Licenses 0])
        entitlements                     (m/index-by :Name (ixravan-entitlements Entitlements))
        entitlement                      (if (= 1 (count entitlements))
                                           (val (first entitlements))
                                           (or (get entitlements "pro_authors")
                                               (get entitlements "standard_authors")))
        Name                             (:Name entitlement)]
    {:username       default-admin-username
     :ixravan-plan ({"standard" :standard-plan "pro" :pro-plan} (first (str/split Name #"_")))
     :authors        (:MaxCount entitlement)
     :end-date       (.getEpochSecond ^Instant (Instant/parse (:End Validity)))
     :issuer         :aws
     :issuer-extra   {:license-ref     LicenseArn
                      :beneficiary-ref Beneficiary
                      :product         {:name ProductName
                                        :sku  ProductSKU}}}))

(defn get-license
  "Retrieves a valid license via License Manager API if this instance is entitled for consumption of IxraVan services.
  Throws an exception if it finds any fatal problems with the license.

  NOTE about warnings: if both plans/dimensions are present in the license a warning is generated,
  BUT it's not propagated to the caller, only logged.
  If we really to show them to the end user in a more visible way, we can do it later,
  but it will complicate the code."
  ;; This arity uses the system UTC clock for the validity-date check.
  ([env license-manager-api]
   (get-license env license-manager-api (Clock/systemUTC)))
  ;; This arity takes any Clock, so a caller can pin the current time that Begin and End are
  ;; compared against.
  ([env license-manager-api ^Clock clock]
   ;; verify-license calls the metadata lookup again for the product comparison, so it runs twice
   ;; for each call.
   (let [product-id   (metadata/check-product-code-and-return-product-id env)
         aws-license  (lm-api/list-received-licenses license-manager-api product-id)
         license+problems (verify-license env aws-license clock)
         errors       (:errors license+problems)
         warnings     (:warnings license+problems)]
     ;; not-empty returns nil for [], so only actual errors throw. The ex-info data holds the whole
     ;; response plus its :errors and :warnings.
     (when (not-empty errors)
       (throw (ex-info "Cannot get a valid license from License Manager." license+problems)))
     ;; Warnings reach only the log; the returned license map carries none of them.
     (when (not-empty warnings)
       (log/warnf "Possible problems with your aws marketplace license - please review: %s" warnings))
     (aws-license->ixravan-license aws-license))))

;; The password is whatever the metadata lookup returns as the instance id for env, which may come
;; from config instead of EC2.
(defn default-admin-user
  "Returns the default admin user username and password based on ec2 instance id.
  Instance ID is a randomized string only known to the person with access to the AWS infrastructure.
  As such, it should be secure enough for our purpose.
  It's also recommended here: https://docs.aws.amazon.com/marketplace/latest/userguide/aws-marketplace-listing-checklist.html "
  [env]
  {:username default-admin-username :password (metadata/ec2-instance-id env)})

(defrecord AwsLicenseManager [env]
  protocols/LicenseManager
  ;; Delegates to default-admin-user with the env stored in the record.
  (-default-admin-user [_]
    (default-admin-user env))
  ;; A new License Manager API client is built on each call, from env's :aws-profile and an empty
  ;; options map.
  (-get-license [_]
    (get-license env (lm-api/make-license-manager-api (:aws-profile env) {}))))

(defn make-license-manager
  "Constructs a new instance of the API client for AWS License Manager using the provided env.
  The env should contain `:aws-profile` to configure credentials for local development
  and `:aws-instance-id` and `:aws-marketplace-product-code`.
  More configuration properties might be added in the future."
  [env]
  ;; The record only captures env; no client or metadata is touched until one of the protocol
  ;; methods is called.
  (->AwsLicenseManager env))
