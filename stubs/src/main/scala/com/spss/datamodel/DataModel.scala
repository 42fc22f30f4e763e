// Stand-in for the SPSS data model: reads (and, for the descriptives stand-in, writes) the
// statistics XML of a data set's field summaries (not the real library; see README).
package com.spss.datamodel

import javax.xml.stream.{XMLStreamConstants, XMLStreamReader, XMLStreamWriter}

import com.spss.datamodel.dataSummaries._

import scala.collection.JavaConverters._

class DataModel {
  private var dataSummaries = new DataSummaries(new java.util.ArrayList[FieldSummary]())

  def getDataSummaries: DataSummaries = dataSummaries

  def setDataSummaries(summaries: DataSummaries): Unit = dataSummaries = summaries

  /** Reads the field summaries written by write. */
  def read(reader: XMLStreamReader): Unit = {
    val fields = new java.util.ArrayList[FieldSummary]()
    var name: String = null
    var valid = 0L
    var missing = 0L
    var continuous: ContinuousStat = null
    var mode: String = null
    var categories: java.util.ArrayList[Category] = null

    def attribute(local: String): String = reader.getAttributeValue(null, local)

    while (reader.hasNext) {
      reader.next() match {
        case XMLStreamConstants.START_ELEMENT => reader.getLocalName match {
          case DataModel.FIELD =>
            name = attribute("name")
            valid = attribute("validCount").toLong
            missing = attribute("missingCount").toLong
            continuous = null
            mode = null
            categories = null
          case DataModel.CONTINUOUS =>
            continuous = new ContinuousStat(ContinuousStat.NAMES.flatMap(n =>
              Option(attribute(n)).map(v => n -> java.lang.Double.valueOf(v))).toMap)
          case DataModel.DISCRETE =>
            mode = attribute("mode")
            categories = new java.util.ArrayList[Category]()
          case DataModel.CATEGORY =>
            categories.add(new Category.Builder()
              .setValue(attribute("value"))
              .setCount(attribute("count").toLong)
              .setPercentage(attribute("percentage").toDouble)
              .build())
          case _ =>
        }
        case XMLStreamConstants.END_ELEMENT if reader.getLocalName == DataModel.FIELD =>
          val discrete = if (categories == null) null else new DiscreteStat.Builder()
            .setMode(mode)
            .setDistributionSummary(new DistributionSummary.Builder().setCategories(categories).build())
            .build()
          fields.add(new FieldSummary(name, valid, missing, continuous, discrete))
        case _ =>
      }
    }
    dataSummaries = new DataSummaries(fields)
  }

  /** Writes the field summaries as a statistics XML document. */
  def write(writer: XMLStreamWriter): Unit = {
    writer.writeStartDocument()
    writer.writeStartElement(DataModel.MODEL)
    writer.writeStartElement(DataModel.SUMMARIES)
    dataSummaries.getFieldSummaries.asScala.foreach(field => {
      writer.writeStartElement(DataModel.FIELD)
      writer.writeAttribute("name", field.getFieldName)
      writer.writeAttribute("validCount", field.getValidCount.toString)
      writer.writeAttribute("missingCount", field.getMissingCount.toString)
      Option(field.getContinuousStatisticsExt).foreach(stat => {
        writer.writeEmptyElement(DataModel.CONTINUOUS)
        stat.values.foreach { case (n, v) => if (v != null) writer.writeAttribute(n, v.toString) }
      })
      Option(field.getDiscreteStatisticsExt).foreach(stat => {
        writer.writeStartElement(DataModel.DISCRETE)
        writer.writeAttribute("mode", stat.getMode)
        stat.getDistributionSummary.getCategories.asScala.foreach(c => {
          writer.writeEmptyElement(DataModel.CATEGORY)
          writer.writeAttribute("value", c.getValue)
          writer.writeAttribute("count", c.getCount.toString)
          writer.writeAttribute("percentage", c.getPercentage.toString)
        })
        writer.writeEndElement()
      })
      writer.writeEndElement()
    })
    writer.writeEndElement()
    writer.writeEndElement()
    writer.writeEndDocument()
    writer.flush()
  }
}

object DataModel {
  private val MODEL = "DataModel"
  private val SUMMARIES = "DataSummaries"
  private val FIELD = "FieldSummary"
  private val CONTINUOUS = "ContinuousStatistics"
  private val DISCRETE = "DiscreteStatistics"
  private val CATEGORY = "Category"
}
