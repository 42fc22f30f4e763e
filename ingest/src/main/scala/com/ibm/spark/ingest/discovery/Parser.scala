package com.ibm.spark.ingest.discovery

import java.text.Format

object Parser {

  /**
   * A parsed value as its Double representation, with the format that parsed it (null when the
   * value was parsed without a format).
   */
  trait ParseResult[T] {
    def getFormat: Format

    def getValue: Double
  }
}

/**
 * A custom parser for values of type T.
 */
trait Parser[T] extends Serializable {

  type ParseResult = Parser.ParseResult[T]

  /**
   * Parse the string value.
   *
   * @param value The String value to be parsed
   * @return The result
   */
  def parse(value: String): ParseResult
}
