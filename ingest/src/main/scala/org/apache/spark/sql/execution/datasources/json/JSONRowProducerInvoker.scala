/*
 * Turns an RDD of JSON strings into an RDD of Row for a given schema by handing parsing to
 * _JacksonParser and copying each parsed record into a generic Row.
 */
package org.apache.spark.sql.execution.datasources.json

import com.ibm.spark.ingest.json.{_JacksonParser,_JSONOptions}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

object JSONRowProducerInvoker {

  def jsonStringToRow(rdd: RDD[String], schema: StructType):RDD[Row] = {
    // The options are built from an empty map, so no caller settings reach the parser.
    val converted = _JacksonParser.parse(rdd, schema, "__CORRUPT_RECORDS__", new _JSONOptions(Map.empty[String,String]))
    // Each record's fields are copied in order into a new Row, keeping the parser's record count
    // and order.
    converted.mapPartitions { records =>
      records.flatMap{ record =>
        // The one-element Array gives exactly one output Row per parsed record.
        Array(Row.fromSeq(record.toSeq))
      }
    }
  }
    
}
