package com.ibm.spark.ingest.discovery.utils

import org.apache.spark.sql.types._

/**
 * Suite of utility functions for working with Spark data types.
 */
object DataTypeUtils {

  /**
   * @param dt A data type.
   * @return True if the data type represents a date or timestamp, else False.
   */
  def isDateTime(dt: DataType): Boolean = {
    // Use pattern matching.
    dt match {
      // Dates and timestamps both count, so isPrimitive accepts either kind even though isDate and
      // isTimestamp tell them apart.
      case DateType | TimestampType => true
      case _ => false
    }
  }

  /**
   * @param dt A data type.
   * @return True if the data type represents a date, else False.
   */
  def isDate(dt: DataType): Boolean = {
    // Take advantage of case object equality.
    dt == DateType
  }

  /**
   * @param dt A data type.
   * @return True if the data type represents a timestamp, else False.
   */
  def isTimestamp(dt: DataType): Boolean = {
    // Take advantage of case object equality.
    dt == TimestampType
  }

  /**
   * @param dt A data type.
   * @return True if the data type represents an ArrayType.
   */
  def isArray(dt: DataType): Boolean = dt.isInstanceOf[ArrayType]

  /**
   * @param dt A data type.
   * @return True if the data type represents a StructType, else False.
   */
  def isStruct(dt: DataType): Boolean = dt.isInstanceOf[StructType]

  /**
   * @param dt A data type.
   * @return True if the data type represents a MapType, else False.
   */
  def isMap(dt: DataType): Boolean = dt.isInstanceOf[MapType]

  /**
   * @param dt A data type.
   * @return True if the data type represents a StringType, else False.
   */
  def isString(dt: DataType): Boolean = {
    // Take advantage of case object equality.
    dt == StringType
  }

  /**
   * @param dt A data type.
   * @return True if the data type represents a primitive data type (string, numeric, or date/time), else False.
   */
  def isPrimitive(dt: DataType): Boolean = isString(dt) || isNumeric(dt) || isDateTime(dt)

  /**
   * @param dt A data type.
   * @return True if the data type represents a numeric data type, else False.
   */
  def isNumeric(dt: DataType): Boolean = {
    // Use pattern matching.
    dt match {
      // DecimalType is not listed, so decimal columns count as neither numeric nor primitive.
      // BooleanType and BinaryType are likewise excluded.
      case ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType => true
      case _ => false
    }
  }

  /**
   * @param dt A data type.
   * @return True if the data type represents an integral numeric data type, else False.
   */
  def isIntegral(dt: DataType): Boolean = {
    // Use pattern matching.
    dt match {
      // Repeats the integral types of isNumeric, so a type added there must also be added here or
      // in isFractional.
      case ByteType | ShortType | IntegerType | LongType => true
      case _ => false
    }
  }

  /**
   * @param dt A data type.
   * @return True if the data type represents a fractional numeric data type, else False.
   */
  def isFractional(dt: DataType): Boolean = {
    // Use pattern matching.
    dt match {
      // Together with isIntegral, this covers exactly the types isNumeric accepts.
      case FloatType | DoubleType => true
      case _ => false
    }
  }

}
