;; Nesting for Python is measured from indentation. One result comes back per requested function,
;; in request order. Depth is a string, the nesting shape gives lines per depth, and complex
;; conditionals carry absolute file line numbers. A function that is flat or not found gets depth
;; "0" and empty lists.
(ns hotspots-x-ray.recommendations.complexity.special-case.nested-python-considers-whitespace-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.complexity.special-case.nested-python-considers-whitespace :as py]))

(def ^:private source
  (str "class Cls:\n"
       "    def method(self, a, b, c):\n"
       "        for x in a:\n"
       "            if x and b or c:\n"
       "                while b:\n"
       "                    b = b - 1\n"
       "        return a\n"
       "\n"
       "def flat(x):\n"
       "    return x\n"))

(deftest python-functions-get-depth-shapes-and-conditionals-with-absolute-lines
  (let [[m f unknown] (py/parse-nested-python-complexity-for
                       "cls.py" source [{:name "Cls.method"} {:name "flat"} {:name "missing"}])]
    (is (= {:name "Cls.method"
            :nested-complexity "3"
            :nesting-shape [{:loc 4 :depth 1} {:loc 3 :depth 2} {:loc 2 :depth 3}]
            :complex-conditionals [{:start-line 4 :end-line 4 :branches 3 :absolute-line-numbers true}]}
           m))
    (is (= ["0" [] []] ((juxt :nested-complexity :nesting-shape :complex-conditionals) f)))
    (is (= "0" (:nested-complexity unknown)))))
