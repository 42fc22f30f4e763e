/*
 * Turns caller parameters into type-inference options and runs InferTypes.runTypeInferrence on the
 * DataFrame after defaults are merged in. It chooses primitive inference only when the frame has
 * no semantic types yet and none were requested; otherwise semantic. The chosen flag is removed
 * from the parameters nested under the reveal key.
 */
package com.ibm.spark.ingest

import com.ibm.spark.ingest.discovery.DiscoveryUtils
import com.ibm.spark.ingest.discovery.reveal.RevealSpec
import com.ibm.spark.ingest.discovery.semantic.SemanticTypeInferer
import org.apache.spark.sql._

private[ingest] object RevealNA {

  def apply(original: DataFrame, parameters: Map[String, Any] = Map()): DataFrame = {

    var resultOptions = scala.collection.mutable.Map[String, Any]()

    // The cast throws ClassCastException if the columns entry is not an Array[String].
    val toBeInferred = parameters.getOrElse(EnrichOptions.COLUMNS, Array.empty[String]).asInstanceOf[Array[String]]
    if (toBeInferred.length > 0) {
      resultOptions.put(EnrichOptions.COLUMNS, toBeInferred)
    }

    val inferSemanticTypes: Boolean = parameters.getOrElse(EnrichOptions.SEMANTIC_TYPES, false).asInstanceOf[Boolean]
    resultOptions ++= ( if(!SemanticTypeInferer.isSemanticDefined(original) && !inferSemanticTypes){
      Map(EnrichOptions.PRIMITIVE_TYPES->true,
      RevealSpec.REVEAL-> (parameters-EnrichOptions.PRIMITIVE_TYPES))
    }
    else{
      Map(EnrichOptions.SEMANTIC_TYPES->true,
      RevealSpec.REVEAL-> (parameters-EnrichOptions.SEMANTIC_TYPES))
    })

    // Only an Int threshold is forwarded; an absent one leaves the default to mergeDefaultOptions.
    parameters.getOrElse(DiscoveryUtils.THRESHOLD, None) match {
      case None =>
      case (threshold: Int) => resultOptions ++= Map(DiscoveryUtils.THRESHOLD -> threshold)
    }

    InferTypes.runTypeInferrence(original, DefaultOptionsUtil.mergeDefaultOptions(original, resultOptions.toMap))
  }

}
