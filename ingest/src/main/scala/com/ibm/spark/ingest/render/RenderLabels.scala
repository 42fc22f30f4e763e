/*
 * Builds a DataFrame from the label and count metadata of categorical columns. render walks the
 * schema, reads the LABELS and VALUES arrays of each column that isCategorical accepts, and passes
 * them with the column name to the inherited toList. It then flattens the results and parallelizes
 * them into four partitions.
 */
package com.ibm.spark.ingest.render

import com.ibm.spark.ingest.discovery.utils.DataTypeUtils
import com.ibm.spark.ingest.profile.ProfileUtils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.DataType

object RenderLabels extends RenderAny {

  def isCategorical(t: DataType): Boolean = {
    if (!DataTypeUtils.isNumeric(t) && !DataTypeUtils.isDateTime(t)) {
      true
    } else {
      false
    }
  }

  def render(df: DataFrame): DataFrame = {
    val columns = df.columns
    // c._1 is the column name and c._2 is its index, which is used to look up the schema field by
    // position.
    val data = columns.zipWithIndex.map(c => if (isCategorical(df.schema(c._2).dataType)) {
      // columns without label metadata contribute no rows
      val list = try {
        val labels = df.schema(c._2).metadata.getStringArray(ProfileUtils.LABELS)
        val values = df.schema(c._2).metadata.getLongArray(ProfileUtils.VALUES)
        toList(labels, values, c._1)
      } catch {
        case nse: java.util.NoSuchElementException => Nil
      }
      list.toList
    } else {
      Nil
    }).flatMap(f => f)

    val sqlContext = df.sqlContext
    import sqlContext.implicits._
    val rdd = sqlContext.sparkContext.parallelize(data, 4)
    rdd.toDF()
  }
}
