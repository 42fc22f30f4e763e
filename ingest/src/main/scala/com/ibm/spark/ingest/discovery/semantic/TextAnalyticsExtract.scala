package com.ibm.spark.ingest.discovery.semantic

import com.ibm.avatar.algebra.datamodel.{FieldGetter, Span, Tuple}
import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig
import com.ibm.avatar.api.OperatorGraph

object TextAnalyticsExtract {

    /** **** Tokenizer config ********** */
    private val STANDARD_TOKENIZER: TokenizerConfig = new TokenizerConfig.Standard

    /**
     * Lazy, so the module graph is loaded once per JVM, on first extraction.
     */
    lazy val extractor = getOperatorGraph
    lazy val docTup: Tuple = extractor.getDocumentSchema.createTup
    lazy val textSetter = extractor.getDocumentSchema.textSetter("text")

    /**
     * docTup and textSetter are single shared instances, so calls are serialized to keep one
     * caller's text from replacing another's mid-run.
     */
    def loadAndExecuteTextAnalyticsModules(logRecord: StringBuffer, AQLViewName: String): Array[String] = synchronized {

        textSetter.setVal(docTup, logRecord.toString)
        // Run the extractor
        val extractions = extractor.execute(docTup, Array[String](AQLViewName), null)
        if (extractions == null) throw new Exception("extractions null")

        var values = Array.empty[String]
        //Iterates over the extracted information and collects the span texts
        val list = extractions.get(AQLViewName)

        // A view with no output tuples yields an empty array.
        if (list != null && list.size != 0) {
            val span = if (list.size > 0) {
                val schema = list.getSchema()
                val itr = list.iterator

                //Each tuple represent one row in the output view
                if (itr.hasNext()) {
                    val tup: Tuple = itr.next

                    //You can get values by column names or the column index
                    var accessor: FieldGetter[Span] = null
                    var spanAccessor: FieldGetter[Span] = null
                    var i = 0
                    while (i < schema.size()) {
                        spanAccessor = null
                        if (schema.getFieldTypeByIx(i).getIsSpan()) {
                            val fieldName = schema.getFieldNameByIx(i)
                            spanAccessor = schema.spanAcc(fieldName)
                        }
                        // get the output
                        if (spanAccessor != null) {
                            val span = spanAccessor.getVal(tup)
                            values = values ++ Array(span.getText)
                        }
                        i = i + 1
                    }
                }
            }
            else throw new Exception("span null")
        }

        values
    }

    private def getOperatorGraph: OperatorGraph = {
        println("Loaded aog")
        // Change module path to your module's path. If running from the command line be sure to package the module to a jar and add it to the classpath
        val TEXTANALYTICS_MODULES = Array[String]("BigInsightsExtractorsOutput")

        val tamFileLocFromEnv: String = System.getenv("NGWB_TAM_FILE_LOCATION")
        val tamFileLocFromProps: String = System.getProperty("NGWB_TAM_FILE_LOCATION")

        // A non-empty environment variable wins over the system property; an empty value counts as
        // unset, and both unset fall back to the current directory.
        val tamFileLoc = if (tamFileLocFromEnv != null && tamFileLocFromEnv.length() > 0)
            tamFileLocFromEnv
        else if (tamFileLocFromProps != null && tamFileLocFromProps.length() > 0)
            tamFileLocFromProps
        else
            "./"

        OperatorGraph.createOG(TEXTANALYTICS_MODULES, tamFileLoc, null, STANDARD_TOKENIZER)

    }

}
