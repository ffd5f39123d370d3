;; Splits Git remote URLs, both scheme-based and scp-style, into host, owner and repository parts.
;; It has special layouts for Azure, old VisualStudio and Bitbucket. repo-url->repo-info* tries the
;; provider-specific parsers in a fixed order and keeps the first non-nil map. It then sets the
;; provider from the host and strips a leading "a" owner segment for unknown hosts. The throwing
;; functions wrap the nil-returning ones, and cloud-only? narrows which hosts are accepted.
;; mask-credentials is separate and hides user info before a URL is logged.
(ns ^{:doc "This namespace provides utility functions for parsing url:s"} ixravan.url.url-utils
  (:require [clojure.string :as str]
            [ring.util.codec :as ring-codec])
  (:import (java.net URI)))

;; Relaxed parsing of scp-style Git URLs: any user name and an optional .git ending.
(def ^:const scp-pattern
  #"(?![a-z]+://)(?:[^@]+@)?([^:/]+)[:/](.+?)(?:\.git)?$")

;; Relaxed parsing of Git repository URLs with a scheme.
(def ^:const url-pattern
  #"[^:]+:\/\/(?:[^@]+@)?([^\/:]+)(?::[^\/]+)?\/(.+?)(?:\.git)?$")

;; Azure scp-style URLs: user@ssh.host:v3/owner/project/repo
(def ^:const azure-scp-pattern
  #"(?![a-z]+://)(?:[^@]+@)?[^.]+\.([^:/]+)[:/]()v3/([^/]+)/([^/]+)/([^/]+)$")

;; Azure http URLs: scheme://host(:port)/(tfs/)?owner/project/_git/repo
(def ^:const azure-url-pattern
  #"[^:]+://(?:[^@]+@)?([^/:]+)(?::[^/]+)?/(tfs/)?([^/]+)/([^/]+)/_git/([^/]+)$")

;; Old VisualStudio http URLs: scheme://owner.visualstudio.com/project/_git/repo
(def ^:const visualstudio-url-pattern
  #"[^:]+://(?:[^@]+@)?([^/:]+).visualstudio.com(?::[^/]+)?/(.*)/_git/([^/]+)$")

;; Bitbucket scp-style URLs, where the owner part may contain slashes.
(def ^:const bitbucket-server-scp-pattern
  #"(?![a-z]+://)(?:[^@]+@)?([^:/]+)[:/](.+?)\/([^\/]+?)(?:\.git)?$")

;; Bitbucket http URLs: scheme://host(/scm)?/owner/repo, where the owner part may contain slashes.
(def ^:const bitbucket-server-url-pattern
  #"[^:]+:\/\/(?:[^@]+@)?([^\/:]+)(?::[^\/]+)?(?:\/scm)?\/(.+?)\/([^\/]+?)(?:\.git)?$")

(defn- try-azure-parse
  "Tries to parse Azure and Azure OnPrem urls."
  [url cloud-only?]
  (when-let [[_ host tfs owner project repo] (or (re-matches azure-url-pattern url)
                                                 (re-matches azure-scp-pattern url))]
    ;; When cloud-only? is set, only these two exact hosts are accepted; otherwise any host
    ;; matching the layout is.
    (if (or (#{"dev.azure.com" "visualstudio.com"} host)
            (not cloud-only?))
      {:host host
       :owner-login (str owner "/" project)
       :repo-slug repo
       :provider-id :azure
       :url url
       :external-id nil
       :tfs? (-> (seq tfs) some?)}
      nil)))

(defn- try-visual-studio-parse
  [url]
  ;; The host is fixed to dev.azure.com and the subdomain becomes the owner. The project group is
  ;; greedy and may contain slashes.
  (when-let [[_ owner project repo] (re-matches visualstudio-url-pattern url)]
    {:host "dev.azure.com"
     :owner-login (str owner "/" project)
     :repo-slug repo
     :provider-id :azure
     :url url
     :external-id nil
     :tfs? false}))

(defn- try-bitbucket-parse
  [url cloud-only?]
  (when-let [[_ host project repo] (or (re-matches bitbucket-server-url-pattern url)
                                       (re-matches bitbucket-server-scp-pattern url))]
    (if (and cloud-only? (not= "bitbucket.org" host))
      nil
      {:host host
       :owner-login project
       :repo-slug repo
       :provider-id :bitbucket
       :url url
       :external-id nil})))

(defn- try-generic-parse
  "Parses non-bitbucket non-azure urls."
  [provider url cloud-only?]
  (when-let [[_ host repo-path] (or (re-matches url-pattern url)
                                    (re-matches scp-pattern url))]
    (let [path-parts (str/split repo-path #"/")
          valid? (cond
                   (= [provider cloud-only?] [:gitlab true]) (= host "gitlab.com")
                   (= [provider cloud-only?] [:github true]) (and (= host "github.com")
                                                                  (= 2 (count path-parts)))
                   (= [provider cloud-only?] [:github false]) (= 2 (count path-parts))
                   :else (not cloud-only?))]
      ;; Everything but the last segment is the owner, so "g/sub/proj" gives owner "g/sub" and repo
      ;; "proj".
      (when valid?
        {:host host
         :external-id nil
         :owner-login (str/join \/ (butlast path-parts))
         :repo-slug (last path-parts)
         :provider-id provider
         :url url}))))

(defn- guess-provider
  "Tries to set the provider, sets it to other if provider cannot be determined
  for sure."
  [{:keys [provider-id host] :as input}]
  ;; A nil input passes through, so a failed parse stays nil.
  (when input
    (assoc input :provider-id
           ;; Azure results keep their provider. Any other result gets its provider from the host
           ;; alone, and an unknown host yields :other even if a Bitbucket or GitHub parser
           ;; matched.
           (or (#{:azure} provider-id) ; if azure, then never changes
               (case host
                 "gitlab.com" :gitlab
                 "bitbucket.org" :bitbucket
                 "github.com" :github
                 nil)
               :other))))

(defn- fix-gerrit-parse
  "Gerrit server http clone URL starts with /a/ if making an authenticated access
  and that gets parsed into the result. Let's try to fix that and hope nobody names
  a group or user 'a'."
  [input]
  ;; For example, owner "a/group" becomes "group" and a bare "a" becomes "".
  (if (= :other (:provider-id input))
    (update input :owner-login #(str/replace % #"^a(/|$)" ""))
    input))

(defn repo-url->repo-info*
  "Parses a repository URL (either a clone one or HTML link into parts. If
   parse is unsuccessful it returns nil.

   If given provider is not given, the parser tries to guess the provider."
  ;; This arity guesses the provider. The three-argument arity trusts the given provider and skips
  ;; both guess-provider and the Gerrit fix.
  ([url cloud-only?]
   (fix-gerrit-parse
    (guess-provider (or (try-visual-studio-parse url)
                        (try-azure-parse url cloud-only?)
                        (try-bitbucket-parse url cloud-only?)
                        (try-generic-parse :github url cloud-only?)
                        (try-generic-parse :gitlab url cloud-only?)
                        (try-generic-parse :other url cloud-only?)))))
  ([url provider cloud-only?]
   (cond
     ;; The VisualStudio layout is tried before the general Azure patterns.
     (= provider :azure) (or (try-visual-studio-parse url)
                             (try-azure-parse url cloud-only?))
     (= provider :bitbucket) (try-bitbucket-parse url cloud-only?)
     :else (try-generic-parse provider url cloud-only?))))

(defn repo-url->repo-info
  "As repo-url->repo-info* but throws exception on unsuccessful parse."
  ([url cloud-only?]
   (if-let [info (repo-url->repo-info* url cloud-only?)]
     info
     (throw (ex-info (format "%s does not appear to be a valid remote repo path" url) {}))))
  ([url provider cloud-only?]
   (if-let [info (repo-url->repo-info* url provider cloud-only?)]
     info
     (throw (ex-info (format "%s does not appear to be a valid %s remote repo path" url (name provider)) {})))))

(defn repo-url->repo-id
  "Produces str that can be used as an id for the repo"
  [url]
  (let [{:keys [host owner-login repo-slug]}
        (repo-url->repo-info url false)]
    (format "%s/%s/%s" host owner-login repo-slug)))

(defn- matches->host-repo
  [matches]
  (let [[_ host repo-path] matches]
    {:host host
     :repo-path repo-path}))

(defn repo-url->parts
  [repo-url]
  ;; No provider rules apply here, and repo-path keeps every path segment with any .git ending
  ;; removed.
  (if-let [matches (or (re-matches url-pattern repo-url)
                       (re-matches scp-pattern repo-url))]
    (matches->host-repo matches)
    (let [msg (format "%s does not appear to be a valid remote repo path" repo-url)]
      (throw (ex-info msg {})))))

(defn is-repo-url?
  [repo-url]
  (-> (or (re-matches url-pattern repo-url)
          (re-matches scp-pattern repo-url))
      boolean))

(defn azure-url->parts*
  [repo-url]
  ;; The owner-login is split at the first slash into owner and project, and every part is
  ;; URL-decoded, so "%20" becomes a space.
  (when-let [info (repo-url->repo-info* repo-url :azure false)]
    (let [{:keys [host owner-login repo-slug tfs?]} info
          [owner project] (str/split owner-login #"/" 2)]
      {:host host
       :repo (ring-codec/url-decode repo-slug)
       :owner (ring-codec/url-decode owner)
       :project (ring-codec/url-decode project)
       :tfs? tfs?})))

(defn azure-url->parts
  "As azure-url->parts* but throws exception on unsuccessful parse."
  [repo-url]
  (if-let [parts (azure-url->parts* repo-url)]
    parts
    (let [msg (format "%s does not appear to be a valid azure remote repo path" repo-url)]
      (throw (ex-info msg {})))))

(defn github-repo-url->parts
  [repo-url]
  ;; repo-url->parts throws rather than returning nil. Only the first two path segments are used,
  ;; and any further segments are ignored.
  (when-let [info (repo-url->parts repo-url)]
    (let [{:keys [host repo-path]} info
          [owner repo] (str/split repo-path #"/")]
      {:host host
       :owner owner
       :repo repo})))

(defn mask-credentials
  "Masks username and password in given URL - useful for logging.
  Returns string represention of the input URL with 'user info' replaced with `mask` (default '***').
  Returns the original URL if it doesn't conform to RFC 2396 (as per jave.net.URI requirements) .
  See https://docs.oracle.com/javase/8/docs/api/java/net/URI.html#getUserInfo--."
  ([^String url]
   (mask-credentials url "***"))
  ([^String url ^String mask]
   ;; A URL that java.net.URI cannot parse is returned unchanged. The raw, still-encoded user info
   ;; is used so its text matches the URI string, and only the first occurrence of that text is
   ;; replaced.
   (let [uri (try (URI/create url) (catch Exception _ nil))
         user-info (when-not (nil? uri)
                     (.getRawUserInfo ^URI uri))]
     (if user-info
       (str/replace-first (str uri) user-info mask)
       url))))
