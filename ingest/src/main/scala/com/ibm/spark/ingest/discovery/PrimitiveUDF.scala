package com.ibm.spark.ingest.discovery

import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.expressions.UserDefinedFunction

object PrimitiveUDF
  extends Serializable {

  val MARKER = new String(Array[Byte](-2,-1,-1,-1,-1,-1,-1,-1,-1), "UTF-8")
  val MARKER_LENGTH = 9   // length of MARKER in chars

  /**
   * The closures below call isEmpty and asNull, so they capture this instance, and Spark must
   * serialize it along with v when shipping the UDF.
   */
  implicit class UDF(v: ValueConverter)
    extends Serializable {

    /**
     * Each branch returns boxed Java types so that the UDF can yield null. A Scala primitive
     * result could not hold null.
     */
    def toUdf_Any(): UserDefinedFunction = {

      /**
        * Generate a UDF that returns either a properly typed (boxed) value, or
        * <code>null</code> for any input.
        */

      v.valueType match {
        case ValueType.BYTE => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.lang.Byte] else v.toLong(t).getValue match {
            // The narrowing keeps only the low 8 bits, so an input that converts to 300 comes back
            // as 44. Short and Integer narrow the same way.
            case Some(x: Long) => java.lang.Byte.valueOf(x.toByte)
            case _ => asNull[java.lang.Byte]
          }
        }
        case ValueType.SHORT => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.lang.Short] else v.toLong(t).getValue match {
            case Some(x: Long) => java.lang.Short.valueOf(x.toShort)
            case _ => asNull[java.lang.Short]
          }
        }
        case ValueType.INTEGER => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.lang.Integer] else v.toLong(t).getValue match {
            case Some(x: Long) => java.lang.Integer.valueOf(x.toInt)
            case _ => asNull[java.lang.Integer]
          }
        }
        case ValueType.LONG => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.lang.Long] else v.toLong(t).getValue match {
            case Some(x: Long) => java.lang.Long.valueOf(x)
            case _ => asNull[java.lang.Long]
          }
        }
        case ValueType.FLOAT => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.lang.Float] else v.toDouble(t).getValue match {
            case Some(x: Double) => java.lang.Float.valueOf(x.toFloat)
            case _ => asNull[java.lang.Float]
          }
        }
        case ValueType.DOUBLE => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.lang.Double] else v.toDouble(t).getValue match {
            case Some(x: Double) => java.lang.Double.valueOf(x)
            case _ => asNull[java.lang.Double]
          }
        }
        case ValueType.DATE => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.sql.Date] else {
            val d = v.toDate(t).getValue
            d match {
              // Spark's date columns take java.sql.Date, read in the JVM's time zone, so the
              // converter's java.util.Date (midnight UTC) is rebuilt from its UTC calendar date.
              case Some(_) => java.sql.Date.valueOf(java.time.Instant.ofEpochMilli(d.get.getTime).atZone(java.time.ZoneOffset.UTC).toLocalDate)
              case _ => asNull[java.sql.Date]
            }
          }
        }
        case ValueType.TIMESTAMP => udf { (t: String) =>
          if (isEmpty(t)) asNull[java.sql.Timestamp] else {
            val d = v.toTimestamp(t).getValue
            d match {
              case Some(_) => d.get
              case _ => asNull[java.sql.Timestamp]
            }
          }
        }
        case _ => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toString(t).getValue match {
            // The original input is returned, not the converter's result, so the converted form is
            // used only as a validity test.
            case Some(_) => t
            case _ => asNull[String]
          }
        }
      }
    }

    /**
     * Null or empty input still gives null rather than a marked string, so downstream code can
     * tell missing values apart from invalid ones.
     */
    def toUdf_String(): UserDefinedFunction = {

      /** Mark the specified string as invalid/raw/unconverted. */
      def mark(s: String): String = { MARKER + s }

      /**
        * Generate a UDF that returns a marked String for any invalid input. All other input is
        * returned unchanged.
        */

      v.valueType match {
        case ValueType.BYTE => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toLong(t).getValue match {
            case Some(_: Long) => t
            case _ => mark(t)
          }
        }
        case ValueType.SHORT => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toLong(t).getValue match {
            case Some(_: Long) => t
            case _ => mark(t)
          }
        }
        case ValueType.INTEGER => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toLong(t).getValue match {
            case Some(_: Long) => t
            case _ => mark(t)
          }
        }
        case ValueType.LONG => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toLong(t).getValue match {
            case Some(_: Long) => t
            case _ => mark(t)
          }
        }
        case ValueType.FLOAT => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toDouble(t).getValue match {
            case Some(_: Double) => t
            case _ => mark(t)
          }
        }
        case ValueType.DOUBLE => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toDouble(t).getValue match {
            case Some(_: Double) => t
            case _ => mark(t)
          }
        }
        case ValueType.DATE => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toDate(t).getValue match {
            case Some(_) => t
            case _ => mark(t)
          }
        }
        case ValueType.TIMESTAMP => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toTimestamp(t).getValue match {
            case Some(_) => t
            case _ => mark(t)
          }
        }
        case _ => udf { (t: String) =>
          if (isEmpty(t)) asNull[String] else v.toString(t).getValue match {
            case Some(_) => t
            case _ => mark(t)
          }
        }
      }
    }

    /**
     * Spark encodes the returned tuple as a struct with fields _1 and _2.
     */
    def toUdf_Struct(): UserDefinedFunction = {

      /**
        * Generate a UDF that returns a (String,Boolean)-tuple for any input. The 2nd tuple value
        * is <code>false</code> if the original string-based value can be converted to the
        * converter's type and <code>true</code> otherwise. The result is <code>null</code> if the
        * input is <code>null</code> or zero-length.
        */

      v.valueType match {
        case ValueType.BYTE => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toLong(t).getValue match {
            case Some(_: Long) => (t,false)
            // The flag is true for a value that fails conversion, not for one that succeeds.
            case _ => (t,true)
          }
        }
        case ValueType.SHORT => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toLong(t).getValue match {
            case Some(_: Long) => (t,false)
            case _ => (t,true)
          }
        }
        case ValueType.INTEGER => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toLong(t).getValue match {
            case Some(_: Long) => (t,false)
            case _ => (t,true)
          }
        }
        case ValueType.LONG => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toLong(t).getValue match {
            case Some(_: Long) => (t,false)
            case _ => (t,true)
          }
        }
        case ValueType.FLOAT => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toDouble(t).getValue match {
            case Some(_: Double) => (t,false)
            case _ => (t,true)
          }
        }
        case ValueType.DOUBLE => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toDouble(t).getValue match {
            case Some(_: Double) => (t,false)
            case _ => (t,true)
          }
        }
        case ValueType.DATE => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toDate(t).getValue match {
            case Some(_) => (t,false)
            case _ => (t,true)
          }
        }
        case ValueType.TIMESTAMP => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toTimestamp(t).getValue match {
            case Some(_) => (t,false)
            case _ => (t,true)
          }
        }
        case _ => udf { (t: String) =>
          if (isEmpty(t)) asNull[(String,Boolean)] else v.toString(t).getValue match {
            case Some(_) => (t,false)
            case _ => (t,true)
          }
        }
      }
    }

    def toUdf_Normalized(): UserDefinedFunction = {

      /**
        * Generate a UDF that returns a properly typed value for any input. The normalized type is
        * * 'LONG' for all integer-based types, dates and timestamps (epoch milliseconds)
        * * 'DOUBLE' for all float-based types
        * * 'String' for all other types, and for mixed type columns
        *
        * Note that this UDF expects properly typed input, as opposed to the "toUdf_Any" version
        * that expects String-only input.
        */

      v.valueType match {
        // Taking java.lang.Number lets Integer, Short and other boxed inputs share this branch.
        // longValue drops any fraction, so 3.9 becomes 3.
        case ValueType.BYTE | ValueType.SHORT | ValueType.INTEGER | ValueType.LONG => udf { (t: java.lang.Number) => if
          (isEmpty(t)) asNull[java.lang.Long] else java.lang.Long.valueOf(t.longValue()) }
        case ValueType.FLOAT | ValueType.DOUBLE => udf { (t: java.lang.Number) => if
          (isEmpty(t)) asNull[java.lang.Double] else java.lang.Double.valueOf(t.doubleValue()) }
        // Dates and timestamps normalize to epoch milliseconds, so both compare on the same Long
        // scale.
        case ValueType.DATE => udf { (t: java.sql.Date) => if
          (isEmpty(t)) asNull[java.lang.Long] else java.lang.Long.valueOf(t.getTime) }
        case ValueType.TIMESTAMP => udf { (t: java.sql.Timestamp) => if
          (isEmpty(t)) asNull[java.lang.Long] else java.lang.Long.valueOf(t.getTime) }
        // Mixed-type input is accepted as Any and reduced to its string form.
        case ValueType.UNKNOWN => udf { (t: Any) => if
          (isEmpty(t)) asNull[String] else t.toString }
        case _ => udf { (t: String) => if (isEmpty(t)) asNull[String] else t }
      }
    }

    /** Test whether value is <code>null</code> or zero-length string. */
    private def isEmpty(t: Any): Boolean = t match {
      case str: String => str == null || str.length == 0
      // A null never matches a typed pattern, so a null of any declared type is caught here.
      case _ => t == null
    }

    /** Get a typed <code>null</code> value. */
    private def asNull[T](): T = null.asInstanceOf[T]
  }
}
