;; Renders SVG status badges for code health, system mastery and missed goals from a map of
;; dashboard parameters. Each public function calls the `badge-for` multimethod, which pulls its
;; value from the parameters, formats it for display and picks base and gradient colors through a
;; status keyword. `render-badge` then merges geometry, sized from an estimate of the value text's
;; width, with the label, value and colors, and fills one shared SVG template. `badge-definitions`
;; holds each badge's label and hand-tuned base widths, keyed by the same keywords the multimethod
;; dispatches on.
(ns ixravan.presentation.status-badges
  (:require [ixravan.presentation.health :as health]
            [ixravan.presentation.display :as display]
            [ixravan.presentation.templating :as templating]
            [ixravan.presentation.specs :as presentation-specs]
            [clojure.spec.alpha :as s]))

;; Some badges only make sense at the project level. These messages
;; explain to the user why there's no architectural component badge.
(def ^:private non-architectural-badges-by-identifier
  {:hotspot-code-health
   "Hotspots are calculated at the project level only. Thus, there is no badge for hotspot code health at the  architectural component level."

   :missed-goals
   "Missed Goals are calculated at the project level only and thus there's no architectural component badge for them."})

;; Accepts a string or keyword identifier, since both are turned into a keyword; every other badge
;; gets nil, meaning it does have an architectural component badge.
(defn non-architectural-badge-message-for
  [identifier]
  (get non-architectural-badges-by-identifier (keyword identifier)))

;; Base and gradient colors per status; unknown statuses get grey.
(defn- status->colors
  [status]
  ;; Statuses are keywordised first, so "good" and :good both match; nil, :no-goals and any other
  ;; unlisted status fall through to the grey default.
  (get
   {:good {:base "#5DC738"
           :gradient "#4BB526"}
    :normal {:base "#DBB33E"
             :gradient "#C8A12C"}
    :bad {:base "#D86854"
          :gradient "#C65642"}}
   (keyword status) {:base "#a1a1a1"
                     :gradient "#8f8f8f"}))

(defn- assert-valid-code-health-score
  [v]
  (when (nil? v)
    (throw (ex-info "Nil code health is not allowed" {})))
  (cond
    (= v "-") true
    (not (number? v)) (throw (ex-info "Invalid code health in badge. Must be number." {:val v :type (type v)}))
    (zero? v) true
    (<= 1 v 10) true
    :else (throw (ex-info "Code health score out of range." {:val v}))))

;; nil and 0.0 display as "-", 10.0 is fixed to "10.0" rather than "10.00", and every other value
;; is rounded to two decimals, e.g. 8.614 becomes "8.61". The 0.0 test uses =, so it matches a
;; double zero but not a long 0.
(defn- format-code-health
  [v]
  (cond
    (= nil v) "-"
    (= 0.0 v) "-"
    (= v 10.0) "10.0"
    :else (format "%.2f" v)))

;; Maps the "-" placeholder to 0 before numeric conversion, so a missing score ends up in the zero
;; branch of validation and formatting.
(defn- placeholder->zero
  [v]
  (if (= v "-") 0 v))

(def ^:private default-char-width
  "Width to add to svg per character"
  6.2)

;; The four character sets below are disjoint, so the order of the cond tests that use them does
;; not change the result.
(def ^:private wide-characters
  #{\% \-})

(def ^:private slightly-narrower-characters
  #{\1})

(def ^:private slightly-wider-characters
  #{\4 \5 \6})

(def ^:private narrow-characters
  #{\.})

;; Estimates the rendered width of the text from per-character widths.
(defn- text-width-estimate
  [^String s]
  ;; The result is at least two default characters wide (12.4), so a one-character value such as
  ;; "-" (width 9) still gets 12.4.
  (max
   (* 2 default-char-width)
   ;; Sums one width per character: e.g. "8.61" gives 6.2 + 3 + 7.1 + 5 = 21.3.
   (reduce (fn [total ch]
             (+ total (cond
                        (contains? wide-characters ch) 9
                        (contains? narrow-characters ch) 3
                        (contains? slightly-narrower-characters ch) 5
                        (contains? slightly-wider-characters ch) 7.1
                        :else default-char-width)))
           0
           s)))

(defn flexible-badge-geometry
  "Two factors can affect the widths of the various parts of a badge:
  the length of the label text and the length of the value part. The
  label text is stable for a given badge, but varies from badge to
  badge. The value part can vary at any time: 1 or 1000, 1/5 or
  23/107.

  The `base-width` is the total width of the label for a minimally
  wide value part, ie: \"Missed goals|0/5\".  Because character widths
  are not constant, this should probably be determined by trial and
  error in an SVG editor.

  The `number-zone-base-offset` determines how much of the colored
  right-hand zone needs to be 'slid' out from behind the central
  opaque zone. Its value depends on both the minimal width of the
  displayed value and the length of the label text. A long label text
  will require moving the number zone further to the right, and a long
  displayed value will require even more offset. The ultimate offset
  is calculated based on the estimated real width of the displayed
  value, using the `extra-width-factor` defined above."
  [displayed-value base-width number-zone-base-offset ]
  ;; The number zone is the text estimate plus 8 units of padding on each side; the label width
  ;; from the badge definition is only offset by it. Example: "8.61" gives a zone of 16 + 21.3 =
  ;; 37.3, a total of 180 + 37.3 = 217.3 for hotspot code health, and a path adjustment of 34.8.
  ;; The base offset is passed through unchanged.
  (let [text-width (text-width-estimate displayed-value)
        number-zone-padding 8
        number-zone-width (+ (* 2 number-zone-padding)
                             text-width)]
    {:total-width (+ base-width number-zone-width)
     :number-zone-offset number-zone-base-offset
     :number-zone-width number-zone-width
     :number-zone-path-adjustment (- number-zone-width 2.5)}))

;; Describes the arguments and return value of the public `missed-goals`; spec only checks these
;; when the function is instrumented or tested against the spec.
(s/fdef missed-goals
        :args (s/cat :goals-data (s/keys :req-un [::presentation-specs/total-goals
                                                  ::presentation-specs/missed-goals]))
        :ret ::presentation-specs/pseudo-svg-content)
(s/fdef system-mastery
        :args (s/cat :dashboard-parameters (s/keys :req-un [::presentation-specs/knowledgelosspercentage]))
        :ret ::presentation-specs/pseudo-svg-content)

;; `code-health` looks like this: '8.61', '-', '0'.
(defn- code-health-colors-from
  [code-health]
  ;; Parses the already formatted display string back into a number, so the color follows the
  ;; rounded value that the badge shows.
  (-> code-health
      display/->maybe-double
      (health/val->status health/health-threshold-for-red health/health-threshold-for-yellow)
      status->colors))

;; Dispatches on :hotspot or :average; with no default method, any other type throws an
;; IllegalArgumentException.
(defmulti format-code-health-from-params (fn [code-health-type _dashboard-parameters]
                                           code-health-type))

(defmethod format-code-health-from-params :hotspot
  [_code-health-type dashboard-parameters]
  ;; Reads the current hotspot score; a "-" placeholder becomes 0 before conversion to a double.
  (let [number-val (-> (:biomarkercurrent dashboard-parameters)
                       (placeholder->zero)
                       (display/as-double))]
    ;; Validation runs before formatting, so an out-of-range or non-numeric score throws instead of
    ;; being rendered.
    (assert-valid-code-health-score number-val)
    (format-code-health number-val)))

(defmethod format-code-health-from-params :average
  [_code-health-type dashboard-parameters]
  ;; Same pipeline as :hotspot, but reads the current full code health average.
  (let [number-val (-> (:full-code-health-average-now dashboard-parameters)
                       (placeholder->zero)
                       (display/as-double))]
    (assert-valid-code-health-score number-val)
    (format-code-health number-val)))

;; Label text, hand-calculated base geometry and value extractor per badge type.
(def badge-definitions
  {:hotspot-code-health {:text "hotspot code health"
                         :geometry {:total-width 180
                                    :number-zone-offset 145}
                         :extract #(format-code-health-from-params :hotspot %)}
   :average-code-health {:text "average code health"
                         :geometry {:total-width 180
                                    :number-zone-offset 148}
                         :extract #(format-code-health-from-params :average %)}
   :system-mastery {:text "system mastery"
                    :geometry {:total-width 175
                               :number-zone-offset 125}
                    :extract #(display/system-mastery-in %)}
   :missed-goals {:text "missed goals"
                  :geometry {:total-width 135
                             :number-zone-offset 105}}})

;; Path of the single SVG template that every badge type renders through.
(def badge-template "analysis/ixravan/templates/badges/new-badge-base.svg")

(defn- render-badge
  [badge-kw badge-val colors]
  ;; A keyword missing from `badge-definitions` yields nil geometry, and the width addition in
  ;; `flexible-badge-geometry` then throws a NullPointerException.
  (let [{:keys [geometry text]} (get badge-definitions badge-kw)]
    (templating/render badge-template
                       (merge
                        ;; The definition's :total-width serves as the label base width; the
                        ;; computed geometry map provides the final :total-width and the zone
                        ;; values.
                        (flexible-badge-geometry badge-val (:total-width geometry) (:number-zone-offset geometry))
                        {:text text
                         :value badge-val
                         :badge-key (name badge-kw)
                         :colors colors
                         :unique-suffix (str "cs-" (+ 10000 (rand-int 89999)))}))))

;; Dispatches on the badge keyword alone; the same keywords key `badge-definitions`.
(defmulti badge-for (fn [type-kw _dashboard-parameters] type-kw))

;;-----------------------------------------------------------------
;; Individual badge renderers. These methods know what extracting
;; and formatting is needed before rendering in a single step
;;-----------------------------------------------------------------

(defmethod badge-for :hotspot-code-health
  [_type-kw dashboard-parameters]
  (let [badge-val (format-code-health-from-params :hotspot dashboard-parameters)]
    ;; Colors come from the formatted string, so "-" and the displayed rounding decide the status.
    (render-badge :hotspot-code-health badge-val (code-health-colors-from badge-val))))

(defmethod badge-for :average-code-health
  [_type-kw dashboard-parameters]
  (let [badge-val (format-code-health-from-params :average dashboard-parameters)]
    (render-badge :average-code-health badge-val (code-health-colors-from badge-val))))

(defmethod badge-for :system-mastery
  [_type-kw dashboard-parameters]
  (let [badge-val (display/system-mastery-in dashboard-parameters)
        display (if (integer? badge-val)
                  (str badge-val "%")
                  badge-val)
        badge-colors (-> badge-val
                         ;; Status uses the raw value with thresholds 30 and 70, not the display
                         ;; string with the "%" appended.
                         (health/val->status 30 70)
                         status->colors)]
    (render-badge :system-mastery display badge-colors)))

(defn- missed-goals-colors
  [total-goals missed-goals]
  ;; A string total means there are no goals; :no-goals has no entry in `status->colors`, so the
  ;; badge is grey. Otherwise zero missed goals is green (e.g. 0/1) and any other count is red
  ;; (e.g. 2/7).
  (-> (cond
        (string? total-goals) :no-goals
        (zero? missed-goals) :good
        :else :bad)
      status->colors))

(defmethod badge-for :missed-goals
  [_type-kw dashboard-params]
  (let [{:keys [missed-goals total-goals]} dashboard-params
        display (if (integer? total-goals)
                  (format "%s/%s" missed-goals total-goals)
                  "-")]
    (render-badge :missed-goals display (missed-goals-colors total-goals missed-goals))))

;; -------------------------------------------------------------
;; Public API functions. Each individual function knows how to
;; extract the data needed for a single badge type.
;; -------------------------------------------------------------

(defn hotspot-code-health
  [dashboard-parameters]
  ;; Each public function below only forwards to `badge-for` with a fixed badge keyword and returns
  ;; the rendered SVG content.
  (badge-for :hotspot-code-health dashboard-parameters))

;; Alias of hotspot-code-health.
(def code-health
  hotspot-code-health)

(defn average-code-health
  [dashboard-parameters]
  (badge-for :average-code-health dashboard-parameters))

(defn missed-goals
  [dashboard-params]
  (badge-for :missed-goals dashboard-params))

(defn system-mastery
  [dashboard-parameters]
  (badge-for :system-mastery dashboard-parameters))

;; -------------------------------------------------------
;; Useful during development.
;; -------------------------------------------------------

(defn- dev-render-all-badges
  "Development only. Renders a static html file so that we can see the badges in different states."
  [path]
  ;; Overwrites the file at `path` with an HTML page that shows badges in rows of two, covering nil
  ;; inputs, boundary scores such as 10 and 1.11, and long goal counts, plus one badge per type
  ;; under :badges-for-config.
  (spit path
        (templating/render "analysis/ixravan/templates/badges/dev-badges.html"
                           {:badges [[{:svg (badge-for :hotspot-code-health {:biomarkercurrent "7"})}
                                      {:svg (badge-for :hotspot-code-health {:biomarkercurrent "10"})}]

                                     [{:svg (badge-for :hotspot-code-health {:biomarkercurrent "2"})}
                                      {:svg (badge-for :hotspot-code-health {:biomarkercurrent nil})}]

                                     [{:svg (badge-for :hotspot-code-health {:biomarkercurrent "6.93"}) }
                                      {:svg (badge-for :hotspot-code-health {:biomarkercurrent "9.63"})}]

                                     [{:svg (badge-for :average-code-health {:full-code-health-average-now "7.022"})}
                                      {:svg (badge-for :average-code-health {:full-code-health-average-now "10"})}]

                                     [{:svg (badge-for :average-code-health{:full-code-health-average-now "2.18"})}
                                      {:svg (badge-for :average-code-health {:full-code-health-average-now nil})}]

                                     [{:svg (badge-for :hotspot-code-health {:biomarkercurrent "1.11"})}
                                      {:svg (badge-for :average-code-health {:full-code-health-average-now "1.11"})}]

                                     [{:svg (badge-for :system-mastery {:knowledgelosspercentage "25"})}
                                      {:svg (badge-for :system-mastery {:knowledgelosspercentage "84"})}]

                                     [{:svg (badge-for :system-mastery {:knowledgelosspercentage "55"})}
                                      {:svg (badge-for :system-mastery {:knowledgelosspercentage nil})}]

                                     [{:svg (badge-for :system-mastery {:knowledgelosspercentage "0"})}
                                      {:svg (badge-for :system-mastery {:knowledgelosspercentage "100"})}]

                                     [{:svg (badge-for :missed-goals {:missed-goals 2
                                                                      :total-goals 200})}
                                      {:svg (badge-for :missed-goals {:missed-goals 0
                                                                      :total-goals 1})}]

                                     [{:svg (badge-for :missed-goals {:missed-goals 2
                                                                      :total-goals 7})}
                                      {:svg (badge-for :missed-goals {:missed-goals 1
                                                                      :total-goals 18})}]

                                     [{:svg (badge-for :missed-goals {:missed-goals 292
                                                                      :total-goals 40134})}
                                      {:svg (badge-for :missed-goals {:missed-goals 123456
                                                                      :total-goals 123456})}]

                                     [{:svg (badge-for :average-code-health {:full-code-health-average-now "9.84"})}
                                      {:svg (badge-for :system-mastery {:knowledgelosspercentage "16"})}]

                                     [{:svg (badge-for :missed-goals {:missed-goals 111
                                                                      :total-goals 111111})}
                                      {:svg (badge-for :missed-goals {:missed-goals 11111
                                                                      :total-goals 11111})}]]

                            :badges-for-config {:hotspot-code-health (badge-for :hotspot-code-health {:biomarkercurrent "9.84"})
                                                :average-code-health (badge-for :average-code-health {:full-code-health-average-now "9.84"})
                                                :system-mastery (badge-for :system-mastery {:knowledgelosspercentage "16"})
                                                :missed-goals (badge-for :missed-goals {:missed-goals 1 :total-goals 18})}})))
