package com.ibm.spark.discover

import org.apache.tika.mime.MediaType

/**
 * A discovered media: its content type, the path (or glob) to read it from, and the media found
 * inside it, which is null when none were looked for.
 */
case class Media(contentType: MediaType, filePath: String, embedded: Array[Media])
