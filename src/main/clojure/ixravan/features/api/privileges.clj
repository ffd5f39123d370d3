;; Names the privileges that guard the REST API, in the same dotted form as the role privileges.
(ns ^{:doc "Privileges for reading and writing through the REST API."}
  ixravan.features.api.privileges)

(def restapi-read "restapi.read")
(def restapi-write "restapi.write")
