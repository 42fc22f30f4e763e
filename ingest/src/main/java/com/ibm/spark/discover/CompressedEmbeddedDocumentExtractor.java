/*
 * Collects the names of entries inside a container document during a Tika parse, without reading
 * their content. Every embedded entry is accepted, and its resourceName metadata value is appended
 * to a list the caller supplies.
 */
package com.ibm.spark.discover;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
class CompressedEmbeddedDocumentExtractor implements EmbeddedDocumentExtractor {

    /**
     * Filled in place in call order, duplicates included, so the caller reads results after
     * parsing.
     */
    private List<String> entryList;
    private final ParseContext context;

    public CompressedEmbeddedDocumentExtractor(ParseContext context, List<String> entryList) {
        this.context = context;
        this.entryList = entryList;
    }

    /**
     * Returning true sends every embedded entry to parseEmbedded.
     */
    public boolean shouldParseEmbedded(Metadata metadata) {
        return true;
    }

    // Records the name of each embedded entry instead of parsing its content.
    public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
            throws SAXException,IOException {
        String resourceName = metadata.get("resourceName");
        // Entries with a missing or empty name are skipped.
        if (resourceName != null && resourceName.length() > 0) {
            entryList.add(resourceName);
        }
    }
}
