package com.ibm.spark.ingest.discovery

import org.apache.spark.sql.types.Metadata

/**
 * A representation of user missing values.
 *
 * @param discreteValues If value is in this set it is missing
 * @param range If value is >= range[0] and <= range[1] it is missing
 * @param treatNullAsMissing If string value is null or empty, it is missing
 * @param treatWhitespaceAsMissing If string value is whitespace, it is missing
 */
case class UserMissingValues(discreteValues: Option[Array[String]],
                             range: Option[Array[Double]],
                             treatNullAsMissing: Boolean,
                             treatWhitespaceAsMissing: Boolean)

object UserMissingValues {

  def unapply(parent: Metadata): Option[UserMissingValues] = {
    // Without the missing-values entry the result is None, not a value with empty options and
    // false flags.
    if (! parent.contains(InputFormats.MISSING_VALUES)) None
    else {
      val meta = parent.getMetadata(InputFormats.MISSING_VALUES)
      // Once that entry exists, all four keys are read with no contains check, so each must be
      // present.
      val discreteValues = meta.getStringArray(InputFormats.DISCRETE_VALUES)
      val range = meta.getDoubleArray(InputFormats.RANGE)
      val treatNullAsMissing = meta.getBoolean(InputFormats.TREAT_NULL_AS_MISSING)
      val treatWhitespaceAsMissing = meta.getBoolean(InputFormats.TREAT_WHITESPACE_AS_MISSING)
      val userMissingValues =
        // Empty arrays become None, so an empty list or range counts as unset.
        UserMissingValues(if (discreteValues.isEmpty) None else Some(discreteValues),
          if (range.isEmpty) None else Some(range),
          treatNullAsMissing,
          treatWhitespaceAsMissing)
      Some(userMissingValues)
    }
  }
}
