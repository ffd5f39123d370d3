;; Home of the privileges that guard the REST API. Required by subscription-plans, which uses no
;; member of it.
(ns ^{:doc "Privileges for reading and writing through the REST API."}
  ixravan.features.api.privileges)
