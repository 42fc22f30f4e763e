/*
 * Turns per-column profiling results kept in a DataFrame's schema metadata into small temp tables,
 * then prints Zeppelin %sql paragraphs whose dropdown lets a user browse them. Both methods walk
 * the columns by index and read metadata keys written elsewhere. For each column they parallelize
 * its rows into 4 partitions and register a table named from a prefix, a range tag and the column
 * index. Dropdown text lists entries such as "3(price)" joined by "|", with a default index before
 * a comma. Nothing is returned; the results live only as temp tables and printed text.
 */
package com.ibm.spark.ingest

import com.ibm.spark.ingest.discovery.utils.DataTypeUtils._
import com.ibm.spark.ingest.InferTypes._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.NullType

object ShowProfile extends ShowAny{
  /** Registers the value distributions and stats of the columns as temp tables and prints
    * commands to paste into separate zeppelin sections to visualize them.
    *
    *  @param dfInput data frame with inferred schema that user wants to process.
    */
  def showValueDistribution(dfInput: DataFrame): Unit = {
    import dfInput.sqlContext.implicits._
    val colNames = dfInput.columns
    var j = 0
    // Range tag shared by every table name; columns a, b, c give "a_to_c_cols". A DataFrame with
    // no columns throws here because columns(0) does not exist.
    val strDf = dfInput.columns(0)+"_to_"+ dfInput.columns(colNames.length-1)+"_cols"
    var toPrintDesc = "Paste each string starting from %sql in a separate zeppelin section to visualize the value distributions and stats"
    var toPrintValue = "%sql\nselect * from valueDistrib_"+strDf+"${Select column to view value distribution="
    var toPrintStats = "%sql\nselect * from stats_"+strDf+"${Select column to view stats="
    var toPrintHisto = "%sql\nselect * from histogram_"+strDf+"${Select column to view histogram="
    var toPrintDate= "%sql\nselect * from dateDistrib_"+strDf+"${Select column to view timestamp distribution="
    var strInterimValue = ""
    var strInterimStats = ""
    var strInterimHisto = ""
    var strDateDistrib = ""
    // Each column goes to one branch by its data type. Numeric columns get stats and histogram
    // tables, date/time columns get a date distribution table, and any other column gets a
    // label/count table.
    while(j<colNames.length) {
      try {
        if (isNumeric(dfInput.schema(j).dataType) ) {
          val statsNames = dfInput.schema(j).metadata.getStringArray("StatsNames")
          val statsStr = dfInput.schema(j).metadata.getStringArray("Stats")
          val stats = new Array[Double](statsStr.length)
          for(i<- 0 until statsStr.length) {
            if(statsStr(i) == null || statsStr(i) == "null") stats(i) = 0.0 else stats(i) = statsStr(i).toDouble
          }
          val res = buildSeqFromArrDouble(statsNames,stats)
          dfInput.sqlContext.sparkContext.parallelize(res, 4).toDF.registerTempTable("stats_"+strDf+j)
          // The first matching column's index becomes the dropdown default. For numeric columns 1
          // and 3 out of 0..3 this builds "1,1(x)|3(z)". When the last column is of another kind,
          // a trailing "|" stays and is stripped before printing.
          if(strInterimStats == "") strInterimStats = j+"," //handle the zeppelin comma separted list format
          strInterimStats = strInterimStats + j + "(" + colNames(j) + ")"
          if (j != colNames.length - 1) strInterimStats = strInterimStats + "|"

          val bins = dfInput.schema(j).metadata.getDoubleArray("Bins")
          val values = dfInput.schema(j).metadata.getLongArray("Values")
          // Bins are edges, so n edges give n-1 ranges. For example, [0, 5, 10] gives "0.0-5.0"
          // and "5.0-10.0", and these labels are paired with Values by buildSeqFromArrLong.
          val binsStr = new Array[String](bins.length - 1)
          for (i <- 0 until bins.length - 1) {
            if (bins(i) == -Double.MaxValue) binsStr(i) = "NaN-NaN"
            else
              binsStr(i) = bins(i).toString + "-" + bins(i + 1).toString
          }
          val resV = buildSeqFromArrLong(binsStr, values)

          dfInput.sqlContext.sparkContext.parallelize(resV, 4).toDF.registerTempTable("histogram_"+strDf + j)
          if(strInterimHisto == "") strInterimHisto = j+"," //handle the zeppelin comma separted list format
          strInterimHisto = strInterimHisto + j + "(" + colNames(j) + ")"
          if (j != colNames.length - 1) strInterimHisto = strInterimHisto + "|"
        }
        else if (isDateTime(dfInput.schema(j).dataType)) {
          val bins = dfInput.schema(j).metadata.getStringArray("Bins")
          val values = dfInput.schema(j).metadata.getLongArray("Values")
          val binsStr = new Array[String](bins.length - 1)
          for (i <- 0 until bins.length - 1) {
            // Same edge-to-range pairing as the numeric histogram, but the edges are strings and
            // "N/A" marks the missing bucket.
            if (bins(i) == "N/A") binsStr(i) = "N/A-N/A"
            else
              binsStr(i) = bins(i) + "-" + bins(i + 1)
          }
          val resV = buildSeqFromArrLong(binsStr, values)

          dfInput.sqlContext.sparkContext.parallelize(resV, 4).toDF.registerTempTable("dateDistrib_"+strDf + j)
          if(strDateDistrib == "") strDateDistrib = j+"," //handle the zeppelin comma separted list format
          strDateDistrib = strDateDistrib + j + "(" + colNames(j) + ")"
          if (j != colNames.length - 1) strDateDistrib = strDateDistrib + "|"
        }
        else {
          val labels = dfInput.schema(j).metadata.getStringArray("Labels")
          val values = dfInput.schema(j).metadata.getLongArray("Values")
          val res = buildSeqFromArrLong(labels,values)
          dfInput.sqlContext.sparkContext.parallelize(res,4).toDF.registerTempTable("valueDistrib_"+strDf+j)
          if(strInterimValue == "") strInterimValue = j+"," //handle the zeppelin comma separted list format
          strInterimValue = strInterimValue + j + "(" + colNames(j) + ")"
          if (j != colNames.length - 1) strInterimValue = strInterimValue + "|"

        }
        // Both this line and the catch advance j, so a failing column is skipped rather than
        // retried forever. Tables and entries added before the failure remain, such as a stats
        // table without its histogram.
        j += 1
      } catch {
        case e:Exception => {
          if(debug) {
            println("col:" + j)
          }
          println("Exception:" + e.getMessage)
          j += 1
        }
      }
    }
    println(toPrintDesc)

    // Each paragraph is printed only when at least one column fed that kind of table.
    if(strInterimValue != ""){
      toPrintValue = toPrintValue + strInterimValue.stripSuffix("|") + "}"
      println(toPrintValue)
    }

    if(strInterimStats!= ""){
      toPrintStats = toPrintStats + strInterimStats.stripSuffix("|") + "}"
      println(toPrintStats)
    }

    if(strInterimHisto!= ""){
      toPrintHisto = toPrintHisto + strInterimHisto.stripSuffix("|") + "}"
      println(toPrintHisto)
    }

    if(strDateDistrib!= ""){
      toPrintDate = toPrintDate + strDateDistrib.stripSuffix("|") + "}"
      println(toPrintDate)
    }
  }

  /** Registers the inferred type distribution of each column as a temp table and prints
    * a zeppelin command to visualize them.
    *
    *  @param dfInput data frame with inferred schema that user wants to process.
    */
  def showTypeDistribution(dfInput: DataFrame): Unit = {
    import dfInput.sqlContext.implicits._
    val colNames = dfInput.columns
    val strDf = dfInput.columns(0)+"_to_"+dfInput.columns(colNames.length-1)+"_cols"
    var j = 0
    var typ = ""
    var dat: Seq[dfForViz] = Seq()
    while(j< colNames.length){
      typ = ""
      try {
        typ = dfInput.schema(j).metadata.getString(TYPE)
        // the occurrence is stored as a whole percentage (Long)
        val occ = dfInput.schema(j).metadata.getLong(OCCURRENCE).toDouble
        // The remainder is labelled "String". For example, an occurrence of 80 for Integer gives
        // the rows Integer 80 and String 20.
        val remains = 100-occ
        //assume not 100% occurrence of any type.
        dat = Seq(new dfForViz(typ, occ), new dfForViz("String", remains))
        dfInput.sqlContext.sparkContext.parallelize(dat, 4).toDF.registerTempTable("typeDistrib_"+ strDf + j)
      }catch{case e: Exception =>
        if(debug) println("Exception:" + e.getMessage)
      }
      // no inferred type: fall back to the schema type
      if (typ == NullType || typ == "") {
        typ = dfInput.schema(j).dataType.toString
        dat = Seq(new dfForViz(typ, 100))
        dfInput.sqlContext.sparkContext.parallelize(dat, 4).toDF.registerTempTable("typeDistrib_"+ strDf + j)
        // Cleared so that the next column starts without this column's type.
        typ = ""
      }
      j = j+1
    }

    var toPrint = "Paste the string starting from %sql in a separate zeppelin section to visualize the type distributions\n" +
                  "%sql\nselect * from typeDistrib_"+strDf+"${Select column to view type distribution=0,"
    var strInterim = ""
    for (j <- 0 until colNames.length) {
      val colName = colNames(j)
      strInterim = strInterim + j + "(" + colName + ")"
      if (j != colNames.length - 1)
        strInterim = strInterim + "|"
    }
    toPrint = toPrint + strInterim + "}"
    println(toPrint)

  }

}
