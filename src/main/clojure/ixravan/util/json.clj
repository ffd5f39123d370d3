;; Registers global Cheshire encoders so Joda DateTime, java.time LocalDateTime and ZonedDateTime
;; values become ISO-style strings, then wraps Cheshire's generate and parse functions for files,
;; streams and strings. The encoders take effect once this namespace is loaded, for every Cheshire
;; generation, including calls that bypass these wrappers. File and stream access goes through
;; with-open, so readers and writers close even when encoding or parsing throws. Reading always
;; turns object keys into keywords.
(ns ^{:doc "This ns wraps the fns we use in cheshire core.
   The rationale for introducing it was to encapsulate the use of with-open
   on readers/writers when working with files, but let's encapsulate cheshire usage."} ixravan.util.json
  (:require [ixravan.util.data :as data]
            [cheshire.core :as json]
            [cheshire.generate :as generate]
            [clj-time.format :as tf]
            [clojure.java.io :as io]
            [clojure.string :as str])
  (:import (com.fasterxml.jackson.core JsonGenerator)
           (java.io File)
           (java.time LocalDateTime)
           (java.time ZonedDateTime)
           (java.time.format DateTimeFormatter)
           (org.joda.time DateTime))
  (:refer-clojure :exclude [read]))

(generate/add-encoder DateTime
                      (fn [dt ^JsonGenerator json-generator]
                        (.writeString json-generator (tf/unparse
                                                      (:date-time tf/formatters)
                                                      dt))))

(generate/add-encoder LocalDateTime
                      (fn [java-ldt ^JsonGenerator json-generator]
                        (.writeString json-generator (.format DateTimeFormatter/ISO_LOCAL_DATE_TIME
                                                              java-ldt))))

(generate/add-encoder ZonedDateTime
                      (fn [java-zdt ^JsonGenerator json-generator]
                        ;; ISO_OFFSET_DATE_TIME keeps only the numeric offset, so a zone region
                        ;; name is not written.
                        (.writeString json-generator (.format DateTimeFormatter/ISO_OFFSET_DATE_TIME
                                                              java-zdt))))

(defn write
  "Write the JSON-encoded data to a URI or local filename.
   Attempts to coerce the destination into a java.io.Writer that is closed when done."
  ([data destination options]
   ;; The writer closes before the fn returns, flushing everything generate-stream wrote.
   (with-open [w (io/writer destination)]
     (json/generate-stream data w options)))
  ([data destination]
   (write data destination nil)))

(defn read
  "Read JSON-encoded data into a Clojure object.
   Attempts to coerce the source into a java.io.Reader that is closed when done."
  [source]
  (with-open [r (io/reader source)]
    ;; Cheshire parses a top-level array lazily, so doall forces it while the reader is still open;
    ;; without it elements would be read after close.
    (doall (json/parse-stream r keyword))))

(defn read-when-exists
  "Read JSON-encoded data into a Clojure object. and return {} if file not exists"
  ([dir filename]
   ;; Avoids a doubled separator: on Unix, "out/" and "out" both yield "out/a.json".
   (let [separator (if (str/ends-with? dir File/separator) "" File/separator)]
     (read-when-exists (str dir separator filename))))

  ([source]
   (let [^File file (io/file source)]
     ;; A missing path or a directory yields nil, not a parse error.
     (when (and file
                (.exists file)
                (.isFile file))
       (read file)))))

(defn generate-string
  "Returns a JSON-encoding String for the given Clojure object."
  ([v options]
   (json/generate-string v options))
  ([v]
   (generate-string v nil)))

(defn parse-string
  "Returns the Clojure object corresponding to the given JSON-encoded string.
   Coerced keywords to keys by default."
  ([s key-fn]
   (json/parse-string s key-fn))
  ([s]
   ;; A key-fn of true makes Cheshire keywordize keys.
   (parse-string s true)))
