/*
 * Holds a shared, mutable Hadoop configuration, SQLContext and two cached filesystems, and picks a
 * filesystem for a location. file: locations get one local filesystem built on first use. Other
 * locations reuse the cached filesystem while the scheme and authority match. Callers should set
 * sqlContext before the first non-local lookup so that Spark's Hadoop configuration is used.
 */
package com.ibm.spark.ingest.util

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{ FileSystem, LocalFileSystem, Path, RawLocalFileSystem }
import org.apache.spark.sql.SQLContext

object ConfigUtils {

  var config: Configuration = null
  var hdfs: FileSystem = null
  var localfs: FileSystem = null
  var sqlContext: SQLContext = null

  def getConfiguration(): Configuration = {
    // A fresh Configuration is made on each call while config is unset; it is not stored.
    return if (config == null) new Configuration() else config
  }

  def getFileSystem(location: Option[String]): FileSystem = {
    // "file:/tmp/x" gives protocol "file"; "/tmp/x" or None gives "", since the index is -1 or 0.
    val index: Int = location.getOrElse("").indexOf(":")
    val protocol: String = if(index > 0)location.get.substring(0, index) else ""

    if(protocol.equals("file")){
      // The first file location's URI initializes the local filesystem; later file locations reuse
      // it.
      if(localfs == null){
        val conf = getConfiguration()
        conf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem")
        val rawLocalFileSystem = new RawLocalFileSystem()
        rawLocalFileSystem.setConf(conf)
        rawLocalFileSystem.initialize(new URI(location.get), conf)
        localfs = new LocalFileSystem(rawLocalFileSystem)
      }
      return localfs
    }
    else{

      // The cached filesystem serves later locations of its own scheme and authority; a location
      // of another gets its own.
      if (hdfs == null || location.exists(p => { val uri = new Path(p).toUri
        uri.getScheme != hdfs.getUri.getScheme || uri.getAuthority != hdfs.getUri.getAuthority })) {
        location match {
          case Some(p) => {
            val path: Path = new Path(p)
            hdfs =
              try {
                if (sqlContext != null){
                  path.getFileSystem(sqlContext.sparkContext.hadoopConfiguration)
                }else if (protocol.equals("swift")){
                  null
                }else {
                  path.getFileSystem(getConfiguration())
                }

              } catch {
                // Any failure yields null, and a null cache is rebuilt on the next call.
                case ex: Exception => null
              }
          }
          // None only reaches here when nothing is cached; with a cached filesystem, None returns
          // it.
          case None => throw new java.io.IOException("Cannot INSERT into table with no path defined")
        }
      }
      return hdfs
    }

  }

}
