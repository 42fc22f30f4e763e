package com.ibm.spark.ingest.util

import org.apache.tika.config.TikaConfig
import org.apache.tika.extractor.{EmbeddedDocumentExtractor, ParsingEmbeddedDocumentExtractor}
import org.apache.tika.metadata.Metadata
import org.apache.tika.mime.MediaType
import org.apache.tika.parser._

import org.apache.tika.Tika

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SQLContext

import java.io.{BufferedInputStream, StringWriter, LineNumberReader}
import scala.collection.mutable.ArrayBuffer

import com.ibm.spark.discover.Media
import com.ibm.spark.discover.EmbeddedDocumentHelper

/*
 * Provides a set of utility functions for discovery of data types recognized by Apache Tika
 */
class ContentDetection(fileSpec: Option[String], preferredType: String, sqlContext: SQLContext) {

    /**
     * An empty preferred type makes selectMediaForDirectory pick the most frequent type.
     */
    def this(fileSpec: Option[String], sqlContext: SQLContext) = this(fileSpec, "", sqlContext)
    
    //패턴에 의해 발견된 파일 타입 리스트 
    // Since tika doesn't have mime-type definitions for avro and parquet types, those are added here.
    val customMIMETypeMap : Map[java.util.regex.Pattern, MediaType]  = Map(
        java.util.regex.Pattern.compile(".*.avro")    -> new MediaType("application", "avro"),
        java.util.regex.Pattern.compile(".*.parquet") -> new MediaType("application", "parquet")
    )
    
    val tika = new Tika()
    // 파일 패턴 (full file path or globbing pattern)
    val location = fileSpec.get
    val path = new Path(location)
    // HDFS file system으로부터 받아온 "fs"
    val fs = ConfigUtils.getFileSystem(fileSpec)

    /*
     * Discovers the file specified by the file pattern
     * @return single Media object
     */
    def discover() : Media = {
        // fs is null for schemes without a Hadoop file system, so those locations fall through to
        // name-only detection.
        if ( null ne fs )
        {
            if ( fs.isDirectory(path) ) {
                return selectMediaForDirectory( discoverDirectoryPattern(path) )
            } else if (fs.exists(new Path(location)) ) {
               // Discover the type of the input pattern
                val media : Media = discoverFilePattern(location)
                val mediaType = media.contentType
                mediaType match {
                    case MediaType.APPLICATION_ZIP  =>  discoverConsolidatedCompresionPattern(location)
                    case _ if mediaType.toString == "application/java-archive" => discoverConsolidatedCompresionPattern(location)
                    case _     =>  
                    }
                return media
            } else if ( isGlobbingExpression(location) ) {
                // Handle glob pattern
                return selectMediaForDirectory( discoverGlobbingPattern(location) )
            }
        }
		// For other uri scheme (e.g. http|jdbc|custom)
		return discoverFilePattern(location)
    }
    
    def discoverForWrite() : Media ={
        discoverFilePattern(location)
    }
    
    /*
     * Provides statistical map data of the contents inside a specified directory.
     * Map data will contain count for the file types present in the directory.
     * @return array of Rows with two columns, "file type" and "file count"
     */
    def discoverDirectory() : Seq[(String,String)] = 
    {
        var mediaArray : Array[Media] = null
        if ( fs.isDirectory(path) ) {
            mediaArray = discoverDirectoryPattern(path)
        } else {
            // Handle glob pattern or filename
            mediaArray = discoverGlobbingPattern(path.toString) 
        }

        // Create map of (file type, file count)
        var mediaTypeMap = Map[MediaType,Int]()
        // Tallies files per content type, so three CSV files give csv -> 1, 2, 3.
        mediaArray.foreach( media => {
                if ( mediaTypeMap.contains(media.contentType) ) {
                    var value = mediaTypeMap.get(media.contentType).get
                    value = value + 1
                    mediaTypeMap += (media.contentType -> value)
                } else {
                    mediaTypeMap += (media.contentType -> 1)
                }
            } )
        
        var rddSeq:Seq[(String,String)] = Seq()
        // Create a row with two columns (filetype, count) for each entry in the <mediaTypeMap>
        for( mediaType <- mediaTypeMap.keys ){
            // Both columns are strings, so the count is stored as text, e.g. ("text/csv", "3").
            rddSeq  ++= Seq((mediaType.toString,mediaTypeMap.get(mediaType).get.toString))
        }
        return rddSeq
    }
    
    import scala.collection.mutable.StringBuilder
    // Reads at most the first 100 lines of the reader and closes it
    def inputReaderToString(rd : LineNumberReader ): String = {
      var str: StringBuilder = new StringBuilder()
      try {
        var line = rd.readLine()
        var count = 0
        // Stops after 100 lines even if more remain, and each kept line gets a trailing "\n". An
        // empty input gives "".
        while  ( line != null  && count< 100) {
          str.append(line + "\n")
          line = rd.readLine()
          count += 1
        }
      }
      finally {
        // Closing here also closes the ParsingReader and the file stream under it, even when
        // reading throws.
        rd.close()
      }
      return str.toString
    }

    def discoverDirectoryContent() : Seq[(String,String,String, String)] = 
    {
        var mediaArray : Array[Media] = null
        if ( fs.isDirectory(path) ) {
            mediaArray = discoverDirectoryPattern(path)
        } else {
            // Handle glob pattern or filename
            mediaArray = discoverGlobbingPattern(path.toString) 
        }
                
        var rddSeq:Seq[(String,String, String, String)] = Seq()
        // Create a row (file path, file type, content, metadata) for each discovered file
        for ( media  <- mediaArray ){
           val tikaParser = getTikaParser
           val parseContext = new ParseContext
           // Registering the parser and the embedded extractor in the context lets documents
           // nested in containers be parsed too.
           parseContext.set(classOf[Parser], tikaParser)
           parseContext.set(classOf[EmbeddedDocumentExtractor], new ParsingEmbeddedDocumentExtractor(parseContext))
           var metadata = new Metadata
           val inFile = new Path(media.filePath)
           val in = fs.open(inFile)
           val inputStream = new BufferedInputStream(in)
           // ParsingReader fills metadata as parsing proceeds. It is read only after the content
           // has been consumed.
           val reader = new  LineNumberReader(new ParsingReader(tikaParser, inputStream, metadata, parseContext))
           // Tuple elements are evaluated left to right, so inputReaderToString drains and closes
           // the reader before getMetadata reads the metadata. Swapping them could return
           // incomplete metadata.
           rddSeq  ++= Seq((media.filePath, media.contentType.toString, inputReaderToString(reader), getMetadata(metadata)))
        }
        return rddSeq
    }
    
    def getTikaParser(): Parser = {
       return new AutoDetectParser(TikaConfig.getDefaultConfig)
    }

    def getMetadata(metadata : Metadata): String = {
      var stringWriter = new  StringWriter()
      var value = Map[String, String]()
      // Metadata.get returns only the first value of a multi-valued name, so the others are
      // dropped.
      for(name <- metadata.names()){
         val v = metadata.get(name)
         value = value + (name -> v)
      }
      import scala.util.parsing.json.JSONObject
      val json = (new JSONObject(value)).toString()
      stringWriter.append("{")
      stringWriter.append(json)
      stringWriter.append("}")
      return json
    }
    
    /*
     * Tries to determine whether input pattern is a globbing pattern.
     * (This is needed in place of discoverFilePattern in certain instances
     * because discoverFilePattern doesn't work for globbing patterns)
     * @arg1 location: input file location (might contain globbing characters)
     * @return true if <location> is globbing pattern
     */
    def isGlobbingExpression(location: String) : Boolean = {
        // Any of "*", "?", "[" or "]" anywhere in the location makes it count as a glob.
        location.contains("*") || location.contains("?") ||
        location.contains("[") || location.contains("]")      
    }
    
    /*
     * Handles discovery for globbing pattern.<location>. If there is directory in the globbed result, 
     * then handles the directory as done by discoverGlobDirPattern.
     * @arg1 pathPattern: globbing pattern
     * @return array of discover Media objects
     */
    def discoverGlobbingPattern( pathPattern : String ) : Array[Media] = {
        var mediaList = ArrayBuffer[Media]()

        val fileStatus = fs.globStatus(new Path(pathPattern))
        for (s <- fileStatus) {
            // A directory matched by the glob is expanded to all files beneath it instead of being
            // classified by name.
            if ( fs.isDirectory(s.getPath) ) {
                mediaList ++= discoverGlobDirPattern( s.getPath().toString )
            } else {
        	    val media = discoverFilePattern(s.getPath().toString )
        	    mediaList += media
        	}
        }
        mediaList.toArray
    }
    
    /*
     * Determine single file type based on Apache Tika.
     * @arg1 location full file path (e.g. hdfs://localhost:9000/tmp/image.png )
     * @return single Media object 
     */
    def discoverFilePattern(location: String) : Media = {
        // Tika.detect on a String looks only at the name, never the bytes. The result has the form
        // "type/subtype", so "image/png" gives type "image" and subtype "png".
        val mediaStr = tika.detect(location).split("/")
    	val mediaType = new MediaType(mediaStr(0), mediaStr(1))

        // Octet-stream is Tika's answer when the name tells it nothing; those names, and names the
        // avro/parquet patterns match (Tika 1.28 calls parquet application/x-parquet), go on to
        // the avro/parquet pattern check.
        if ( mediaType == MediaType.OCTET_STREAM || customMIMETypeMap.keys.exists(_.matcher(location).matches()) ) {
          discoverCustomPattern(location)
        } else {
          new Media(mediaType, location, null)
        }
    }
    
    /*
     * Traverse directory recursively and determine the type of files present within it.
     * @return array of Media objects, one for each file
     */
    def discoverGlobDirPattern(dirPattern : String) : Array[Media] = {
        // Discover content of directory specified in the path
        val fileList = fs.listFiles(new Path(dirPattern), true)
        
        // Check each entry in the directory if it is file or directory
        var mediaList = ArrayBuffer[Media]()
        while ( fileList.hasNext() ) {
            val entry = fileList.next()
            if ( fs.isDirectory(entry.getPath) ) {
                // Recurse if directory
                mediaList ++= discoverGlobDirPattern( entry.getPath.toString )
            } else {
                // Skip if filename starts with underscore or dot
                if ( isValidFileName(entry.getPath().getName()) ) {
                	val media = discoverFilePattern(entry.getPath.toString)
                	mediaList += media
                }
            }
        }
        mediaList.toArray
    }
    
    /*
     * Traverse directory and determine the type of files present within it.
     * @arg1 path: full path (e.g. hdfs://localhost:9000/tmp )
     * @return array of Media objects, one for each file
     */
    def discoverDirectoryPattern(path : Path) : Array[Media] = {
        var mediaList = ArrayBuffer[Media]() 
        // A directory is first classified by its own name. If that yields a known type, as a
        // directory named "out.parquet" does, it is kept as one Media and its contents are not
        // listed.
        val media : Media = discoverFilePattern(path.toString)
        val contentType : MediaType = media.contentType
        if ( contentType == MediaType.OCTET_STREAM ) {
            // Discover content of directory specified in the path
            val files = fs.listLocatedStatus(path)
            // Check each entry in the directory if it is file or directory
            while ( files.hasNext() ) {
                val file = files.next()
                // listLocatedStatus returns the directory's files and subdirectories; subdirectories
                // are walked by this explicit recursion.
                if ( file.isDir ) {
                    // Recurse if directory
                    mediaList ++= discoverDirectoryPattern(file.getPath)
                } else {
                    // Skip if filename starts with "." or "_"
                    if ( isValidFileName(file.getPath.getName) ) {
                        val media = discoverFilePattern(file.getPath.toString)
                        mediaList += media
                    }
                }
            }
        } else {
          mediaList += new Media(media.contentType, media.filePath, null)
        }
        mediaList.toArray
    }
    
    def selectMediaForDirectory(mediaArray : Array[Media]) : Media = 
    {
        var mediaTypeMap = Map[MediaType,Int]()
        mediaArray.foreach( media => {
                if ( mediaTypeMap.contains(media.contentType) ) {
                    var value = mediaTypeMap.get(media.contentType).get
                    value = value + 1
                    mediaTypeMap += (media.contentType -> value)
                } else {
                    mediaTypeMap += (media.contentType -> 1)
                }
            } )
            
        var typeObj : MediaType = null
        var count = 0
        // With a preferred type, the key whose subtype equals it is chosen and counts don't
        // matter. Without one, the most frequent type wins, and on a tie the first key in map
        // order is kept. For example, {csv:3, json:5} gives json.
        for( mediaType <- mediaTypeMap.keys ){
          if ( preferredType.length > 0 ) {
              val subtype = mediaType.getSubtype
              if ( subtype == preferredType ) {
                  typeObj = mediaType
                  count = mediaTypeMap.get(mediaType).get
              }
          } else if ( count < mediaTypeMap.get(mediaType).get ) {
            typeObj = mediaType
            count = mediaTypeMap.get(mediaType).get
          }
        }
        
        var media : Media = null
        // count stays 0 for an empty array or when the preferred subtype is absent, and then null
        // is returned.
        if ( count > 0) {
            if ( location.endsWith("." +  typeObj.getSubtype) ) {
                media = new Media(typeObj, location, null)
            } else {
                val content_path = location + "/*."+ typeObj.getSubtype
                media = new Media(typeObj, content_path, null)
            }
        }
        media
    }

    private def isValidFileName(name : String) : Boolean = {
        // Names starting with "." or "_" are left out, such as "_SUCCESS" markers or ".crc" side
        // files.
        !name.startsWith(".") && !name.startsWith("_")
    }
     
    /*
     * Custom type detection for cases where detection with Apache Tika fail
     * @return single Media object with contentType derived based on custom logic
     */
    def discoverCustomPattern(location : String) : Media = 
	{
        var mediaType: MediaType  = MediaType.OCTET_STREAM

        // matches() must cover the whole location, so "x.avro" matches but "x.avro.bak" does not.
        // If more than one pattern matched, the last one in map order would win.
        for( pattern <- customMIMETypeMap.keys ) {
            if ( pattern.matcher(location).matches() ) {
                mediaType = customMIMETypeMap(pattern)
            }
        }
	
		return new Media(mediaType, location, null)
	}

    /**
     * Handles discovery for compress files.
     * Iterates through the entries in the archive file. 
     * @arg1 location: file pattern name
     * @return array of Media object for each entry in the compressed file from 1st level
     */
	 def discoverCompressPattern(location:String): Array[Media] = {
        
		var mediaList = ArrayBuffer[Media]()

		val helper = new EmbeddedDocumentHelper
    	val entryList= helper.getEntryList(location)
		// Discover the type of each entry in the archive
        for ( entry <- entryList) {
        	// Entries are addressed as "archive/entry" and detected by that name only. Entries are
        	// not opened.
        	val media = discoverFilePattern(location + "/" + entry)
        	mediaList += media
        }
		
		return mediaList.toArray

	}
	
	def discoverConsolidatedCompresionPattern(location: String) : Media = 
	{
	   // Let's limit preprocessing to 1st level
		var mediaList = discoverCompressPattern(location)
		
		if ( mediaList.length > 0 ) {
            var media = mediaList(0)
        }
			
		return null
	}

    /**
     * Find whether the media files are under same base directory
     * @arg1 mediaArray: array of input media files
     * @return true if all files are under same base directory
     */
    def isSameBaseDirectory(mediaArray: Array[Media]) : Boolean = {
        var isSame: Boolean = false
        var parentdirectory : String = ""
        mediaArray.foreach( media => {
            val parent = getParentDirectory(media.filePath)
            if ( !parent.startsWith(parentdirectory) && isSame ) {
                isSame = false
            } else if ( parentdirectory == "" ) { 
                parentdirectory = parent
                isSame = true
            }
            } )
        isSame
    }

    // A path that is a directory is returned as it is. For a file, "/a/b/c.txt" gives "/a/b". A
    // non-directory path ending in "/" loses that slash first, so "/a/b/" gives "/a".
    def getParentDirectory(filePath : String ) : String = {
        if ( fs.isDirectory(new Path(filePath)) ) {
            return filePath
        }
        var fileName = filePath
        if ( filePath.endsWith( "/" )) {
            var index = fileName.lastIndexOf("/")
            fileName = filePath.substring(0, index)
        }
        if ( fileName.contains("/") ) {
            val end = fileName.lastIndexOf("/")
            fileName = fileName.substring(0, end)
        }
        fileName
    }
}
