/*
 * Turns a type-inferred DataFrame into one JSON-shaped string holding its row count, per-column
 * metrics, column names, inferred type names and every row, by filling placeholders in a fixed
 * template. The metrics come as text from Profile.printProfile, and extractMetrics parses that
 * text into both the metrics object and the quoted column-name list, all stored in a shared
 * mutable map. That list then fixes which columns convertRowData emits and in what order, so
 * extractMetrics must run before the rows are built.
 */
package com.ibm.spark.ingest

import java.util.Date

import com.ibm.spark.ingest.profile.ProfileUtils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer

private[ingest] object Output {
  def apply(original: DataFrame, parameters: Map[String, Any] = Map()): String = {
    val responseTemplate = """{
  "name": <filename>,
  "columns": [<columns>],
  "types": [<types>],
  "rows": [<rows>],
  "count": <count>,
  "metrics": <metrics>
}"""

    //TODO: retrieve it from param?
    val COUNT_TEXT = "RAW COUNT="
    val JSON_BTEXT = "BEGIN-JSON"
    val JSON_ETEXT = "END-JSON"

    val resultMap = scala.collection.mutable.Map[String, String]()
    resultMap.put("count",original.count().toString)
    extractMetrics(Profile.printProfile(original), resultMap)

    // Uses the same metadata filter as printProfile, in schema order, so the type list lines up
    // with the column list from the metrics.
    val dataTypes = original.schema.filter(_.metadata.contains(InferTypes.TYPE)).map(x => x.dataType.typeName).map(x => "\"" + x + "\"").mkString(",")
    resultMap.put("types",dataTypes)

    // Needs the "columns" entry that extractMetrics wrote above; without it the map lookup throws.
    resultMap.put("rows",convertRowData(original, resultMap("columns"), dataTypes))

    responseTemplate.replace("<filename>","\"Sample Data\"")
      .replace("<columns>",resultMap("columns"))
      .replace("<types>",resultMap("types"))
      .replace("<rows>",resultMap("rows"))
      .replace("<count>",resultMap("count"))
      .replace("<metrics>",resultMap("metrics"))
  }

  /**
   * Splits each line at its first colon, so the line age:{...} becomes "age":{...} in the metrics
   * object and "age" in the column list.
   */
  private def extractMetrics(metricsData: String, resultMap: scala.collection.mutable.Map[String, String]): Unit = {
      val fieldsData = ArrayBuffer[String]()
      val fieldNames = ArrayBuffer[String]()

      val lines = metricsData.split("\n").filter(_.nonEmpty)
      lines.foreach{line=>
        val index = line.indexOf(":")
        val field = line.substring(0,index)
        fieldsData += ("  \"" + field + "\"" + line.substring(index))
        fieldNames += ("\""+field+"\"")
      }

      resultMap.put("metrics","{\n  " + fieldsData.mkString(",")+"}")
      resultMap.put("columns",fieldNames.mkString(","))
  }

  /**
   * Collects every row to the driver; each field name arrives quoted, so the quotes are stripped
   * before looking up the column position, and values follow metrics order rather than DataFrame
   * order.
   */
  private def convertRowData(original: DataFrame, fieldNames: String, dataTypes: String):String={
      val fields = fieldNames.split(",").filter(_.nonEmpty)
      val types = dataTypes.split(",")   
      
      val columns = original.columns
      val rows = new ArrayBuffer[String]
      original.rdd.collect().foreach{row=>
          val rowData = new StringBuilder()
          rowData.append("[")
          var first = true
          fields.foreach{field=>
              if(first)
                first = false
              else
                rowData.append(",")
             val colName = field.substring(1, field.length()-1)
             val colIdx = columns.indexOf(colName)
             val v = row.get(colIdx)
             rowData.append(getValue(v,original.schema.apply(colName)))          
          }
          
          rowData.append("]")
          rows += rowData.toString
       }
      
      rows.mkString(",")
  }

  /**
   * Strings, nested rows and dates are wrapped in quotes; any other value is written as any2String
   * returns it.
   */
  private def getValue(value: Any, f:StructField): String = {
      value match {
          case s:String => "\"" + ProfileUtils.any2String(s) + "\""
          case nestedRow:org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema => "\""+ProfileUtils.any2String(nestedRow) + "\""
          case javaDate:Date => "\"" + ProfileUtils.date2String(javaDate.getTime, f) + "\""
          case _ => ProfileUtils.any2String(value)
      }
  }
}
