/*
 * Exposes text extraction as plain string functions: each wraps its input in a StringBuffer and
 * passes it, with an output view name, to TextAnalyticsExtract, which runs one shared operator
 * graph under a lock and returns the span texts of the view's first row.
 */
package com.ibm.spark.ingest.discovery.semantic

/**
  * Wrapper for TextAnalyticsExtract
  */
object TextUdfs {

    /**
     * Returns an empty array when the view yields no rows.
     */
    def extractView(viewName : String, str: String): Array[String] = {
        TextAnalyticsExtract.loadAndExecuteTextAnalyticsModules(new StringBuffer(str), viewName)
    }

    def extractDateTime(str: String): Array[String] = {
        TextAnalyticsExtract.loadAndExecuteTextAnalyticsModules(new StringBuffer(str), "DateTime")
    }

    def extractAddress(str: String): Array[String] = {
        TextAnalyticsExtract.loadAndExecuteTextAnalyticsModules(new StringBuffer(str), "Address")
    }

    def extractPerson(str: String): Array[String] = TextAnalyticsExtract.loadAndExecuteTextAnalyticsModules(new StringBuffer(str), "Person")

    def extractOrganization(str: String): Array[String] = TextAnalyticsExtract.loadAndExecuteTextAnalyticsModules(new StringBuffer(str), "Organization")

    def extractPhoneNumber(str: String): Array[String] = TextAnalyticsExtract.loadAndExecuteTextAnalyticsModules(new StringBuffer(str), "PhoneNumber")

}
