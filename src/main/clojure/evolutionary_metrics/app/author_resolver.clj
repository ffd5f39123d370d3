;; Analysis code resolves author info through the AuthorResolver protocol via resolve-author, while
;; specs describe the resolver and an entity map that requires a string :author and allows a nil or
;; string :author-email.
(ns ^{:doc "Contains a protocol for discoupling author related config settings (aliases, teams...)\n   and the implementation of them, from the use of them during analysis"}
  evolutionary-metrics.app.author-resolver
  (:require [clojure.spec.alpha :as s]))

(defprotocol AuthorResolver
  (-resolve-author [_this entity] "Update the author and author email info in the entity (ie, resolve aliases)
     TODO - make this return the info rather than update"))

(s/def ::author-resolver #(satisfies? AuthorResolver %))

(s/def ::author string?)

(s/def ::author-email (s/nilable string?))

(s/def ::entity-with-author-info (s/keys :req-un [::author] :opt-un [::author-email]))

(s/fdef resolve-author
  :args (s/cat :resolver (s/nilable ::author-resolver)
               :entity ::entity-with-author-info)
  :ret ::entity-with-author-info)

(defn resolve-author
  [resolver entity]
  ;; A nil resolver is allowed and returns the entity unchanged, so resolving stays optional.
  (if resolver
    (-resolve-author resolver entity)
    entity))
