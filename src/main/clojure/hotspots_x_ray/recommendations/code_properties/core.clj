;; Provides accessors for code-property maps, which are either flat (legacy) or split into app and
;; test code. Most numeric accessors are partial applications of combine-property, which reads a
;; key path from a flat map or merges the app and test values with a given function.
;; legacy-properties? picks the shape for every accessor, so a map holding only one of the two keys
;; is read as flat.
(ns ^{:doc "This ns encapsulates details about how to access specific code properties.
   That is, consumers of code properties should use fns in this ns rather than access the
   data directly"} hotspots-x-ray.recommendations.code-properties.core)

(defn- legacy-properties?
  ;; Code properties come in two shapes. The legacy one is a flat hash-map of properties, i.e.,
  ;;    {:size 123 :max-nested-depth 8}
  ;; The other one is a hash-map keyed by :app-code and :test-code, each of which
  ;; holds properties and their values, i.e.,
  ;;    {:app-code {:size 123 :max-nested-depth 8}
  ;;     :test-code {:size 45 :max-nested-depth 2}}
  ;; Anything lacking either :app-code or :test-code counts as legacy.
  [{:keys [app-code test-code] :as _code-properties}]
  ;; Example: {:app-code {:size 1}} alone counts as legacy, so app-code-properties returns that
  ;; whole wrapper map rather than the inner one.
  (not (and app-code test-code)))

(defn- combine-property
  ;; Combines the values of the given property (in the case of test-code present in
  ;; properties argument) or returns the value of the property in the flat
  ;; structure of the legacy properties hash-map
  [ks op {:keys [app-code test-code] :as  code-properties}]
  (if (legacy-properties? code-properties)
    (get-in code-properties ks)
    ;; Example: lines-in-file with app 100 and test 40 gives 140, while max-nested-complexity-depth
    ;; with depths 8 and 2 gives 8.
    (op (get-in app-code ks) (get-in test-code ks))))

;; Given a hash-map of code properties, returns the properties of the app-code. Supports
;; both legacy and test-code aware properties
(defn app-code-properties
  [{:keys [app-code] :as code-properties}]
  (if (legacy-properties? code-properties)
    code-properties
    app-code))

;; Given a hash-map of code properties, returns the properties of the test-code, or nil
;; for legacy properties
(defn test-code-properties
  [{:keys [test-code] :as code-properties}]
  (if (legacy-properties? code-properties)
    nil
    test-code))

;; Wraps legacy properties under :app-code; other properties are returned as they are
(defn adopt-legacy-properties
  [code-properties]
  (if (legacy-properties? code-properties)
    {:app-code code-properties}
    code-properties))

;; Returns the total number of lines in the file (app and test code summed)
(def lines-in-file
  (partial combine-property [:lines-in-file] +))

;; Returns the summed active code size of app code and test code
(def active-code-size
  (partial combine-property [:active-code-size] +))

;; Returns the maximum depth of nested complexity over app code and test code
(def max-nested-complexity-depth
  (partial combine-property [:nested :max-nested-complexity-depth] max))

;; Returns the total cyclomatic complexity score
(def cc-total
  (partial combine-property [:cc-total] +))

;; Returns the number of functions in the file
(def n-functions
  (partial combine-property [:n-functions] +))

;; Returns the directives of app code and test code combined into one collection
(def directives
  ;; into adds the test directives onto the app directives, so the collection type of the app
  ;; directives decides where they land: appended for a vector, prepended for a list.
  (partial combine-property [:directives] into))

;; Returns only the size of the app-code
(def app-code-size
  ;; Reads app code alone, so test-code size never counts here, unlike active-code-size.
  (comp :active-code-size app-code-properties))

;; Returns the cyclomatic complexity mean (average) per function
(defn cc-mean
  [code-properties]
  (let [n-functions (n-functions code-properties)
        cc-total (cc-total code-properties)]
    ;; Returns 0.0 when either value is missing or there are no functions, which avoids dividing by
    ;; zero. Example: a cc-total of 30 over 4 functions gives the ratio 15/2, which double turns
    ;; into 7.5.
    (if (and n-functions cc-total (pos? n-functions))
      (double (/ cc-total n-functions))
      0.0)))
