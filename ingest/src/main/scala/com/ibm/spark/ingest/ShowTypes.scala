/*
 * Reads each column's discovered data types and percentages from schema metadata and registers
 * them as one temp table per column. It then prints a Zeppelin %sql paragraph whose dynamic form
 * chooses among those tables; columns whose metadata lookup throws are reported and left out.
 */
package com.ibm.spark.ingest

import org.apache.spark.sql.DataFrame

import com.ibm.spark.ingest.discovery.DiscoveryUtils

object ShowTypes extends ShowAny {
  def showDiscoveredTypes(dfInput: DataFrame) {
    import dfInput.sqlContext.implicits._
    val colNames = dfInput.columns
    // For columns a, b, c this gives a_to_c_cols, so column 1's table is
    // typesDiscovery_a_to_c_cols1.
    val strDf = dfInput.columns(0) + "_to_" + dfInput.columns(colNames.length - 1) + "_cols"
    val toPrintDesc = "Paste each string starting from %sql in a separate zeppelin section to visualize the discovered data types"
    var toPrintTypes = "%sql\n" + "select * from " + "typesDiscovery_" + strDf + "${Select column to view discovered data types="
    var strTypeDistrib = ""
    for (j <- 0 to colNames.length - 1) {
      try {
        val types = dfInput.schema(j).metadata.getStringArray(DiscoveryUtils.DISCOVERED_DATA_TYPES)
        val percentages = dfInput.schema(j).metadata.getDoubleArray(DiscoveryUtils.DISCOVERED_DATA_TYPE_PERCENTAGES)
        val resV = buildSeqFromArrDouble(types, percentages)
        val rdd = dfInput.sqlContext.sparkContext.parallelize(resV, 4)
        val dV = rdd.toDF()
        dV.registerTempTable("typesDiscovery_" + strDf + j)
        // the first successfully processed column becomes the form's default value
        if (strTypeDistrib == "") {
          strTypeDistrib = j + ","
        }

        // With all three succeeding, the form text becomes "0,0(a)|1(b)|2(c)", the default
        // followed by the options.
        strTypeDistrib = strTypeDistrib + j + "(" + colNames(j) + ")"

        if (j != colNames.length - 1) {
          strTypeDistrib = strTypeDistrib + "|"
        }
      } catch {
        case e: Exception => {
          if (debug) println("col:" + j)
          println("Exception:" + e.getMessage)
        }
      }
    }

    println(toPrintDesc)

    // The form is closed and printed only if at least one column succeeded.
    if (strTypeDistrib != "") {
      toPrintTypes = toPrintTypes + strTypeDistrib + "}"
      println(toPrintTypes)
    }
  }
}
