;; Stand-in for the AWS License Manager client (the service can't be reached from here): the client
;; names its profile, and every licence request is refused, so no licence is ever received.
(ns lorvanor.features.license.aws.license-manager-api)

(defn make-license-manager-api
  [aws-profile options]
  {:aws-profile aws-profile :options options})

(defn list-received-licenses
  "Always refuses: throws, as the real client does when License Manager grants no licence."
  [_license-manager-api product-id]
  (throw (ex-info "AWS License Manager refused the request: no licence received."
                  {:error {:message (str "No licence received for product " product-id)}})))
