package com.ibm.spark.ingest.json

import java.io.StringWriter

import com.fasterxml.jackson.core.{JsonFactory, JsonParser}
import com.fasterxml.jackson.core.JsonToken._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/**
  * Converts JSON strings to Rows of a given schema (usually the one inferred from the same strings).
  * Every record gives exactly one Row, in the order of the input, so the result can be zipped with
  * the keys of the records.
  */
object _JacksonParser {

  def parse(json: RDD[String], schema: StructType, columnNameOfCorruptRecords: String,
            configOptions: _JSONOptions): RDD[Row] = {
    json.mapPartitions { records =>
      val factory = new JsonFactory()
      configOptions.setJacksonOptions(factory)
      records.map(record => parseRecord(factory, record, schema, columnNameOfCorruptRecords))
    }
  }

  /**
    * A record that is not one JSON object matching the schema gives a row of nulls that holds the
    * record's text in the corrupt-record column, if the schema has that column.
    */
  private def parseRecord(factory: JsonFactory, record: String, schema: StructType,
                          corruptColumn: String): Row = {
    try {
      val parser = factory.createParser(record)
      try {
        val row = parser.nextToken() match {
          case START_OBJECT => convertObject(factory, parser, schema)
          case _ => throw new IllegalArgumentException(s"Not a JSON object: $record")
        }
        if (parser.nextToken() != null) throw new IllegalArgumentException(s"Trailing content: $record")
        row
      } finally {
        parser.close()
      }
    } catch {
      case _: Exception =>
        Row.fromSeq(schema.fields.map(f => if (f.name == corruptColumn) record else null))
    }
  }

  // The parser stands on START_OBJECT; fields that are not in the schema are skipped.
  private def convertObject(factory: JsonFactory, parser: JsonParser, schema: StructType): Row = {
    val values = new Array[Any](schema.length)
    val names = schema.fieldNames
    while (parser.nextToken() == FIELD_NAME) {
      val index = names.indexOf(parser.getCurrentName)
      parser.nextToken()
      if (index < 0) parser.skipChildren()
      else values(index) = convertField(factory, parser, schema.fields(index).dataType)
    }
    Row.fromSeq(values)
  }

  private def convertField(factory: JsonFactory, parser: JsonParser, dataType: DataType): Any = {
    val token = parser.getCurrentToken
    (token, dataType) match {
      case (VALUE_NULL, _) => null
      case (VALUE_STRING, StringType) => parser.getText
      // Any other value read as a string keeps its JSON text, e.g. {"a":1} or 12.
      case (_, StringType) =>
        val writer = new StringWriter()
        val generator = factory.createGenerator(writer)
        generator.copyCurrentStructure(parser)
        generator.close()
        writer.toString
      case (VALUE_NUMBER_INT, LongType) => parser.getLongValue
      case (VALUE_NUMBER_INT, IntegerType) => parser.getIntValue
      case (VALUE_NUMBER_INT, ShortType) => parser.getShortValue
      case (VALUE_NUMBER_INT, ByteType) => parser.getByteValue
      case (VALUE_NUMBER_INT | VALUE_NUMBER_FLOAT, DoubleType) => parser.getDoubleValue
      case (VALUE_NUMBER_INT | VALUE_NUMBER_FLOAT, FloatType) => parser.getFloatValue
      case (VALUE_STRING, DoubleType | FloatType) =>
        val d = parser.getText match {
          case "NaN" => Double.NaN
          case "Infinity" => Double.PositiveInfinity
          case "-Infinity" => Double.NegativeInfinity
          case other => throw new IllegalArgumentException(s"Not a number: $other")
        }
        if (dataType == FloatType) d.toFloat else d
      case (VALUE_NUMBER_INT | VALUE_NUMBER_FLOAT, _: DecimalType) => parser.getDecimalValue
      case (VALUE_TRUE | VALUE_FALSE, BooleanType) => token == VALUE_TRUE
      case (START_OBJECT, st: StructType) => convertObject(factory, parser, st)
      case (START_ARRAY, ArrayType(elementType, _)) =>
        val values = Seq.newBuilder[Any]
        while (parser.nextToken() != END_ARRAY) values += convertField(factory, parser, elementType)
        values.result()
      case _ => throw new IllegalArgumentException(s"Cannot read $token as $dataType")
    }
  }
}
