/*
 * Wraps a SemanticValueConverter, through an implicit conversion, in builders of Spark SQL UDFs
 * that check each cell against its semantic type. Each builder strips the input with
 * getStrippedValue and returns SQL null for null or empty input. Validation uses the classifier's
 * getRowValue lookup when SemanticClassifier.isType accepts the value type, otherwise the
 * converter's toString result. The builders differ in how a rejected value is reported: nulled,
 * prefixed with MARKER, or flagged in a tuple.
 */
package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.discovery.PrimitiveUDF._
import com.ibm.spark.ingest.discovery.semantic.SemanticTypes._
import com.ibm.spark.ingest.discovery.semantic.classification.SemanticClassifier
import com.ibm.spark.ingest.discovery.semantic.{SemanticValueConverter => SVC}

private[discovery] object SemanticUDF extends Serializable {
  
  implicit def UDF(v: SVC) = new UDF(v)
  
  private[semantic] class UDF(v: SVC) extends Serializable {
    /**
     * A null input falls through to the second case; only a zero-length string counts as empty, so
     * " " is still processed.
     */
    private def isEmpty(t: Any) = t match {
      case s: String => s == null || s.length == 0
      case _ => t == null
    }
    /**
     * Typed null lets the empty branch unify with String or tuple results.
     */
    private def asNull[T >: Null]: T = null
    
    def toUdf_Any() = {
      v.valueType
      org.apache.spark.sql.functions.udf[String, String] { t =>
        if (isEmpty(t)) asNull[String]
        else {
          val strippedValue = getStrippedValue(t)
          val d = v.toString(strippedValue).getValue
          // Only a Some from the converter keeps the stripped value; anything else yields null.
          if (d.isInstanceOf[Some[_]]) strippedValue else asNull[String]
        }
      } 
    }
    
    def toUdf_String() = {
      // Prefixes a value that could not be converted with the marker
      def mark(s: String) = MARKER + s

      // The classifier path accepts Any input, while the converter path takes String.
      if (SemanticClassifier.isType(v.valueType)) {       
        org.apache.spark.sql.functions.udf[String, Any] { t =>
          if (isEmpty(t)) asNull[String]
          else {
            val strippedValue = getStrippedValue(t)
            var value: Array[String] = getRowValue(strippedValue, v.valueType.toString(), v.mapTypes)
            // A match needs a non-null, non-empty array that is not just one empty string, so
            // Array("") marks the value.
            if (value != null && !(value.length == 0 || (value.length == 1 && value(0).isEmpty()))) strippedValue else mark(strippedValue)
          }
        }
      } else org.apache.spark.sql.functions.udf[String, String] { t =>
        if (isEmpty(t)) asNull[String]
        else {
          val strippedValue = getStrippedValue(t)
          val d = v.toString(strippedValue).getValue
          if (d.isInstanceOf[Some[_]]) strippedValue else mark(strippedValue)
        }
      } 
    }
    
    def toUdf_Struct() = {
      if (SemanticClassifier.isType(v.valueType)) {
        org.apache.spark.sql.functions.udf[(String, Boolean), Any] { t =>
          if (isEmpty(t)) asNull[(String,Boolean)]
          else {
            val strippedValue = getStrippedValue(t)
            var value: Array[String] = getRowValue(strippedValue, v.valueType.toString(), v.mapTypes)
            // The Boolean means rejected: (s, false) is a valid value.
            if (value != null && !(value.length == 0 || (value.length == 1 && value(0).isEmpty()))) (strippedValue, false) else (strippedValue, true)
          }
        }
      } else org.apache.spark.sql.functions.udf[(String, Boolean), String] { t =>
        if (isEmpty(t)) asNull[(String,Boolean)]
        else {
          val strippedValue = getStrippedValue(t)
          val d = v.toString(strippedValue).getValue
          if (d.isInstanceOf[Some[_]]) (strippedValue, false) else (strippedValue, true)
        }
      }
    }

  }
}
