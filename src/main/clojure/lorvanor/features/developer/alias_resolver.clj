;; Translates developers between the names found in Git and the names they are aliased to, using
;; alias rows from the developer databases. git-names->resolved-aliases merges Git-named developers
;; under resolved names for display, and possible-aliases->git-names expands them back to Git names
;; before persisting; both must get the same alias map.
(ns lorvanor.features.developer.alias-resolver
  (:require [lorvanor.features.developer.specs :as developer-specs]
            [lorvanor.features.developer.project-team-developer-db :as proj-dev-db]
            [lorvanor.features.developer.team-developer-db :as dev-db]
            [clojure.spec.alpha :as spec]
            [ixravan.author-aliases.auto-resolve :as auto-resolve]
            [ixravan.analysis.paths :as paths]))

(defn developer-alias-map
  "Returns a list of [alias name] pairs."
  [db-spec project-id]
  ;; Collected into a map, so if an alias appears twice the later row's name wins.
  (into {} (map (juxt :alias :name)  (proj-dev-db/aliases-for db-spec project-id))))

(defn developers-with-aliases
  "Returns a list of developers with an :aliases field containing the
  corresponding alias ids"
  [db-spec dev-conf-id]
  (map (fn [devs]
         (let [alias-ids (map :alias-id devs)]
           (-> devs
               (first)
               (dissoc :alias-id :alias)
               (assoc :aliases alias-ids))))
       ;; partition-by groups only adjacent rows, so each developer's rows must arrive
       ;; consecutively; non-alias fields come from the first row.
       (partition-by :id
                     (dev-db/aliases-for db-spec dev-conf-id))))

(defn alias-list
  "List formatted for the javascript UI."
  [db-spec dev-conf-id]
  (map (fn [{:keys [alias-id id] :as a}]
         (-> a
             (assoc :id  alias-id
                  :developer id)
             (dissoc :alias-id)))
       (dev-db/aliases-for db-spec dev-conf-id)))

(defn alias-list-with-suggestions
  "List formatted for the javascript UI. Includes email-based resolution suggestions."
  [db-spec dev-conf-id analyses]
  ;; Authors from every analysis dir are merged and deduplicated before auto-resolve matches their
  ;; emails against the current aliases.
  (let [all-authors (->> analyses
                         (map (fn [{:keys [dir]}]
                                {:analysis-path-fn (partial paths/make-analysis-path-to dir)}))
                         (mapcat auto-resolve/all-authors)
                         (distinct))]
    (auto-resolve/by-same-email all-authors (alias-list db-spec dev-conf-id))))

(defn- resolve-name
  [alias-map {:keys [name]  :as dev}]
  ;; A name missing from the alias map keeps its Git name.
  (assoc dev :name (get alias-map name name)))

(defn- enables? [prop vs]
  ;; true? makes this true only if some developer has the flag set to boolean true.
  (true? (some prop vs)))

(defn- unify-multiple-aliases [devs]
  ;; Developers resolving to the same name collapse into one entry with ORed flags, dropping other
  ;; keys; e.g. "ann" and "a.b" both mapped to "Ann", one excluded, give one Ann with :excluded
  ;; true.
  (map (fn [[alias vs]]
         {:name alias
          :exdev (enables? :exdev  vs)
          :excluded (enables? :excluded  vs)
          :team (enables? :team  vs)
          :teamid (enables? :teamid  vs)})
       (group-by :name devs)))

(spec/fdef git-names->resolved-aliases
  :args (spec/cat :alias-map ::developer-specs/alias-map
                  :git-developers ::developer-specs/developers)
  :ret ::developer-specs/developers)

(defn git-names->resolved-aliases
  "This function is used when developer data is to be presented to an end-user,
   e.g. analysis results of configuration."
  [alias-map git-developers]
  (->> git-developers
       (map (partial resolve-name alias-map))
       unify-multiple-aliases))

(defn- resolved->aliases
  [m]
  ;; Inverts alias→name into name→list of aliases, e.g. {"a" "Ann", "b" "Ann"} maps "Ann" to a list
  ;; holding "a" and "b".
  (reduce (fn [acc [k v]] (update acc v conj k)) {} m))

(spec/fdef possible-aliases->git-names
  :args (spec/cat :alias-map ::developer-specs/alias-map
                  :resolved-developers ::developer-specs/developers)
  :ret ::developer-specs/developers)

(defn possible-aliases->git-names
  "This function is used to persist developer information, which is based on the names found in Git."
  [alias-map resolved-developers]
  (let [reversed-alias-map (resolved->aliases alias-map)]
    (->> resolved-developers
         (map (fn [{:keys [name] :as dev}]
                ;; A name that has aliases becomes one copy per Git name, each with the same flags.
                (if-let [aliased (get reversed-alias-map name)]
                  (map #(assoc dev :name %) aliased)
                  dev)))
         ;; flatten splices those nested sequences; maps aren't sequential, so each developer map
         ;; stays whole.
         (flatten))))
