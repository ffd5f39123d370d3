;; Tests whether a Rust function body references a field, returning the regex match or nil; scoped
;; fields need a function of the same scope using self access.
(ns hotspots-x-ray.recommendations.cohesion-by-language.rust-cohesion-properties)

(defn- destruct-scoped-name
  "Given a struct like

    struct Rectangle {
        p1: Point,
        p2: Point,
    }

   we extract the name of the protocol (Rectangle) and the name of the member (p1, p2).
   That way, the implementation can be checked against the protocol: in Rust, the access
   will be via self.p1."
  [field]
  ;; The whole string must be two word runs joined by a dot, so Rectangle.p1 gives scope Rectangle
  ;; and field p1.
  (if-let [[_ scope field-name] (re-matches #"(\w+)\.(\w+)" field)]
    {:scope scope
     :field-name field-name}
    nil))

(defn- member-refers-to-implementation? [{:keys [scope]} {:keys [name] :as _function}]
  (if-let [descoped-fn-name (destruct-scoped-name name)]
    (= scope (:scope descoped-fn-name))
    nil))

(defn rust-reference-to? [field {:keys [body] :as the-function}]
  (if-let [descoped-field-name (destruct-scoped-name field)]
    (if (member-refers-to-implementation? descoped-field-name the-function)
      (re-find (re-pattern (str "self." (:field-name descoped-field-name))) body)
      nil)
    ;; An unscoped field must start the body or follow a non-word character or return, and end
    ;; the body or precede a non-word character.
    (let [p (re-pattern (str "(^|[^\\w]|return)" field "([^\\w]|$)"))]
        (re-find p body))))
