;; Reads the AWS Marketplace product code and instance id from an env map. The product code is
;; compared with an expected value, by default `contract-pricing-product-code`. On a match it
;; becomes a product id: parsed as a base-36 integer, printed as hex, then regrouped into UUID
;; form. A mismatch throws ex-info carrying both codes.
(ns ^{:doc "Fetches information such as product code and instance id from the environment.

  See `lorvanor.features.license.aws.license-manager` for information about product code and product ID/SKU.
  "}
  lorvanor.features.license.aws.metadata
  (:require [clojure.string :as str]))

(set! *warn-on-reflection* true)

(def contract-pricing-product-code
  "YOUR_AWS_MARKETPLACE_PRODUCT_CODE")

(defn- uuid-from-string
  [hexadecimal-string]
  ;; Re-inserts the dashes of a UUID written as 32 hex digits without them
  (java.util.UUID/fromString ^String (str/replace hexadecimal-string #"(\w{8})(\w{4})(\w{4})(\w{4})(\w{12})", "$1-$2-$3-$4-$5")))

(defn product-code->product-id
  "Transforms our aws marketplace product code into an id.
  product-code is hexadecimal version of product id (UUID) with removed dashes.
  See `lorvanor.features.license.aws.license-manager` for information about product code and product ID/SKU."
  [product-code]
  ;; product-code must be valid base-36 text, or the BigInteger constructor throws
  ;; NumberFormatException.
  (let [uuid-hexadecimal-string (-> (BigInteger. ^String product-code 36) ;; product-code is in base 36, so it is converted to hexadecimal here.
                                    (.toString 16))]
    ;; The hex string must hold 32 digits so the regex can split it 8-4-4-4-12 for UUID parsing;
    ;; the result is the UUID's canonical string.
    (str (uuid-from-string uuid-hexadecimal-string))))

(defn- ec2-product-code
  [env]
  (get env :aws-marketplace-product-code))

(defn check-product-code-and-return-product-id
  "Fetches the product code from EC2 metadata and verifies it's the same as `contract-pricing-product-code`.
  The point of also fetching the code from metadata is to make it harder to run it on any machine
  and pretend it's an actual AWS Marketplace installation.

  NOTE: Product code is different from Product ID (also called SKU) - but product ID is _derived from product code_;
  see `product-code->product-id`"
  ([env expected-product-code]
   (let [product-code (ec2-product-code env)]
     ;; A missing env key gives nil, which also fails here unless the expected code is nil.
     (when-not (= product-code expected-product-code)
       (throw (ex-info "Invalid product code."
                       {:error    (format "Invalid product code: actual=%s; expected=%s" product-code expected-product-code)
                        :actual   product-code
                        :expected expected-product-code})))
     (product-code->product-id product-code)))
  ([env]
   (check-product-code-and-return-product-id env contract-pricing-product-code)))

(defn ec2-instance-id
  [env]
  (get env :aws-instance-id))
