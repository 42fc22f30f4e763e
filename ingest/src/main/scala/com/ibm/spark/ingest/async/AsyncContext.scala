/*
 * Immutable records bundle credentials for two services with datalake and asset details, and the
 * asset id is attached afterwards.
 */
package com.ibm.spark.ingest.async

case class DatalakeService(
                                serviceUrl: String,
                                bearerToken: String)

case class CloudantService(
                 database: String,
                 username: String,
                 password: String
               )

case class AsyncContext (
                       datalakeService: DatalakeService,
                       cloudantService: CloudantService,
                       datalakeId: String,
                       assetMetadata: String,
                       assetId: String = null
                     ){
  /**
   * Returns a new copy, so the receiver keeps its old asset id.
   */
  def withAsset( assetId: String) = {
    copy( assetId = assetId)
  }

  /**
   * For datalakeId "dl1" and assetId "a7" this gives "dl1:a7"; before withAsset, the null default
   * yields "dl1:null".
   */
  def id = s"$datalakeId:$assetId"
}
