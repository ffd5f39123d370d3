;; Conversions of dashboard values for display.
(ns ixravan.presentation.display)

(defn ->maybe-double
  "The number in `v`, or nil when it holds none (like the \"-\" placeholder)."
  [v]
  (cond (number? v) (double v)
        ;; Strings that don't parse give nil instead of throwing. Values that are neither numbers
        ;; nor strings, including nil, also give nil.
        (string? v) (try (Double/parseDouble v) (catch NumberFormatException _ nil))))

(defn as-double
  "nil gives 0.0."
  [v]
  ;; Unlike ->maybe-double, an unparsable string throws NumberFormatException here.
  (if (nil? v) 0.0 (double (if (string? v) (Double/parseDouble v) v))))

(defn as-int [v]
  (if (string? v) (Long/parseLong v) (long v)))

(defn system-mastery-in
  "Percentage of the code that active developers know: 100 minus the knowledge loss, or \"-\"."
  [{:keys [knowledgelosspercentage]}]
  (if-let [loss (->maybe-double knowledgelosspercentage)]
    ;; The loss is rounded first, e.g. 12.6 gives 100 - 13 = 87.
    (- 100 (Math/round loss))
    "-"))
