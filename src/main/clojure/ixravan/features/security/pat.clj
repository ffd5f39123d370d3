;; Personal access tokens kept in the user_tokens table (alias `ut`). A token is a random string
;; shown once, at creation; only its SHA-256 hash is stored, so a presented token is found by its
;; hash. A token with an expiry date stops being valid after it, and the cleanup deletes it. The
;; persistence record carries the connection function plus extra columns and a join clause that
;; the caller adds to every token query (e.g. the owner's name).
(ns ^{:doc "Personal access tokens (PAT): create, validate, list, delete and clean up."}
  ixravan.features.security.pat
  (:require [buddy.core.codecs :as codecs]
            [buddy.core.hash :as hash]
            [clojure.edn :as edn]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as string])
  (:import (java.security SecureRandom)
           (java.sql Timestamp)
           (java.time Duration Instant)
           (java.util.concurrent Executors ScheduledExecutorService TimeUnit)))

;; connection-fn is called for each statement to get the jdbc connection. extra-columns is appended
;; after a comma when it isn't blank. extra-join goes between the table and the where clause, so
;; both must refer to the table by its alias ut.
(defrecord DbPATPersistence [connection-fn extra-columns extra-join])

;; Number of random bytes behind each token string.
(def ^:private token-bytes 32)

;; Used both as the delay before the first scheduled cleanup and as the period between cleanups.
(def ^:private cleanup-interval-minutes 60)

(defn- new-token-string []
  (let [bs (byte-array token-bytes)]
    (.nextBytes (SecureRandom.) bs)
    ;; The true flag asks buddy for URL-safe base64. The user sees this string once; only
    ;; token-hash of it reaches the database.
    (codecs/bytes->str (codecs/bytes->b64 bs true))))

(defn- token-hash [token-string]
  ;; Each SHA-256 byte becomes two lowercase hex digits, so the same token string always gives the
  ;; same 64-character value that valid-token looks up.
  (apply str (map #(format "%02x" %) (hash/sha256 token-string))))

;; The current instant as a JDBC Timestamp, for comparing with or writing to expires_at and
;; used_at.
(defn- now [] (Timestamp/from (Instant/now)))

;; Removes any :token-hash column. It also reads additional_data back from the EDN text that
;; create-user-token wrote with pr-str; nil stays nil.
(defn- ->token [row]
  (-> row
      (dissoc :token-hash)
      (update :additional-data #(some-> % edn/read-string))))

;; The where clause and its parameters come from the caller and are appended after the join. Column
;; labels become kebab-case keywords, e.g. used_at gives :used-at, and every row passes through
;; ->token.
(defn- query [{:keys [connection-fn extra-columns extra-join]} where & params]
  (jdbc/query (connection-fn)
              (into [(str "select ut.id, ut.user_id, ut.additional_data, ut.created_at, ut.expires_at, ut.used_at"
                          (when-not (string/blank? extra-columns) (str ", " extra-columns))
                          " from user_tokens ut "
                          extra-join " " where)]
                    params)
              {:identifiers #(string/replace (string/lower-case %) "_" "-")
               :row-fn      ->token}))

(defn valid-token
  "The stored token for `token-string` when it exists and hasn't expired, else nil."
  [persistence token-string]
  ;; A blank string returns nil without hashing or querying.
  (when-not (string/blank? token-string)
    ;; Expiry is checked against the current time here, so an expired token is refused even before
    ;; the cleanup deletes it.
    (first (query persistence "where ut.token_hash = ? and (ut.expires_at is null or ut.expires_at > ?)"
                  (token-hash token-string) (now)))))

(defn create-user-token
  "Creates a token for the user, valid for `expiry-days` (forever when nil), keeping
  `additional-data` (e.g. a description) with it. Returns the stored token plus :token, the token
  string, which is not kept and cannot be read again."
  [{:keys [connection-fn] :as persistence} user-id expiry-days additional-data]
  ;; The new token's id is read back through query, so the result has the same shape and extra
  ;; columns as other reads. expires_at is created plus expiry-days days, e.g. 30 gives thirty days
  ;; later; nil leaves it null.
  (let [token-string (new-token-string)
        created (Instant/now)
        [{id :id}] (jdbc/insert! (connection-fn) :user_tokens
                                 {:user_id         user-id
                                  :token_hash      (token-hash token-string)
                                  :additional_data (some-> additional-data pr-str)
                                  :created_at      (Timestamp/from created)
                                  :expires_at      (some->> expiry-days long (Duration/ofDays) (.plus created) (Timestamp/from))})]
    ;; Only this returned map carries the plain token string.
    (assoc (first (query persistence "where ut.id = ?" id))
           :token token-string)))

(defn user-tokens
  "All tokens of the user, oldest first."
  [persistence user-id]
  (query persistence "where ut.user_id = ? order by ut.id" user-id))

(defn all-tokens
  "One page (counted from 1) of `pagelen` tokens of all users, oldest first."
  [persistence page pagelen]
  ;; Page 1 gives offset 0; page 3 with pagelen 20 gives offset 40, i.e. rows 41 to 60.
  (query persistence "order by ut.id limit ? offset ?" pagelen (* (dec page) pagelen)))

(defn delete-token
  "Deletes the user's token; returns the number of tokens deleted (0 when it isn't the user's)."
  [{:keys [connection-fn]} user-id token-id]
  ;; Matching both id and user_id stops a user from deleting another user's token. execute! returns
  ;; a seq of update counts, and first takes the single count.
  (first (jdbc/execute! (connection-fn) ["delete from user_tokens where id = ? and user_id = ?" token-id user-id])))

(defn update-used-at
  "Stamps the token as used now."
  [{:keys [connection-fn]} token-id]
  ;; Returns 1 when a token with that id exists and 0 otherwise.
  (first (jdbc/execute! (connection-fn) ["update user_tokens set used_at = ? where id = ?" (now) token-id])))

(defn- delete-expired [{:keys [connection-fn]}]
  ;; <= pairs with valid-token's expires_at > now, so a token is deleted exactly when it stops
  ;; being valid. Tokens with a null expiry never match.
  (first (jdbc/execute! (connection-fn) ["delete from user_tokens where expires_at <= ?" (now)])))

(defn init-cleanup
  "Deletes the expired tokens now and then every hour on a background thread.
  Returns the executor, which stops the cleanup when shut down."
  [persistence]
  ;; Runs once on the calling thread before anything is scheduled.
  (delete-expired persistence)
  ;; A single thread runs the cleanups one at a time; the first scheduled run comes sixty minutes
  ;; after this call.
  (doto ^ScheduledExecutorService (Executors/newSingleThreadScheduledExecutor)
    (.scheduleAtFixedRate #(delete-expired persistence)
                          cleanup-interval-minutes cleanup-interval-minutes TimeUnit/MINUTES)))
