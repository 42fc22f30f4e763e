package com.ibm.spark.ingest.log4j;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.pattern.PatternConverter;
import org.apache.log4j.pattern.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Formats the log entry in JSON, starting with a Timestamp field followed by
 * one field per pattern converter.
 */
public class SimpleJSONLayout extends EnhancedPatternLayout {

    private static final Map RULES;

    static {
        Map map = new HashMap();
        Map patternLayoutRules = PatternParser.getPatternLayoutRules();
        Map fileNamePatternRules = PatternParser.getFileNamePatternRules();

        map.putAll(patternLayoutRules);
        map.putAll(fileNamePatternRules);
        RULES = map;
    }

    private static final String LITERAL = "Literal";
    private static final String NDC = "NDC";
    private static final String THROWABLE = "Throwable";
    private static final String TIMESTAMP = "Timestamp";
    private static final String FULL_LOCATION = "Full Location";
    private static final String PROPERTIES = "Properties";

    private List patternConverters = null;

    private static final class LogWriter {

        private List<PatternConverter> patternConverters;
        private JsonWriter json = null;
        private LoggingEvent loggingEvent = null;
        private StringWriter writer = null;

        private LogWriter(
                final LoggingEvent loggingEvent,
                final List<PatternConverter> patternConverters
        ) {
            this.loggingEvent = loggingEvent;
            this.patternConverters = patternConverters;
            this.writer = new StringWriter();
            this.json = new JsonWriter(this.writer);
        }

        private String write() {
            this.json.writeStartObject();
            writeTimestamp();
            writeFields();
            this.json.writeEndObject();

            this.writer.append("\n");

            return this.writer.toString();
        }

        private void writeTimestamp() {
            Timestamp t = new Timestamp(this.loggingEvent.getTimeStamp());

            this.json.writeField(TIMESTAMP, t.toString());
        }

        private void writeFields() {
            for (PatternConverter pc : this.patternConverters) {
                String field = pc.getName();

                if (PROPERTIES.equals(field)) {
                    writeField(pc);
                } else if (NDC.equals(field)) {
                    this.json.writeField(NDC, this.loggingEvent.getNDC());
                } else if (THROWABLE.equals(field)) {
                    if (this.loggingEvent.getThrowableStrRep() != null) {
                        writeField(pc);
                    } else {
                        this.json.writeField(field, null);
                    }
                } else if (FULL_LOCATION.equals(field)) {
                    if (this.loggingEvent.getLocationInformation().fullInfo != null) {
                        writeField(pc);
                    } else {
                        this.json.writeField(field, null);
                    }
                }else if (! LITERAL.equals(field)) {
                    writeField(pc);
                }
            }
        }

        private void writeField(final PatternConverter pc) {
            StringBuffer sb = new StringBuffer();

            pc.format(this.loggingEvent, sb);
            this.json.writeField(pc.getName(), sb.toString());
        }
    }

    /**
     * Writes out JSON data.
     */
    private static final class JsonWriter {

        private boolean needComma = false;
        private StringWriter writer = null;

        private JsonWriter(final StringWriter writer) {
            this.writer = writer;
        }

        public String toString() {
            return this.writer.toString();
        }

        private void writeStartObject() {
            this.writer.write('{');
        }

        private void writeEndObject() {
            this.writer.write('}');
        }

        private void writeField(final String field, final String value) {
            if (this.needComma) {
                this.writer.write(',');
            }

            this.writer.write('\"');
            this.writer.write(field);
            this.writer.write('\"');
            this.writer.write(':');

            if (value != null) {
                this.writer.write('\"');
                escape(value);
                this.writer.write('\"');
            } else {
                this.writer.write("null");
            }

            this.needComma = true;
        }

        private void escape(final String value) {
            for (int ii = 0; ii < value.length(); ++ii) {
                char c = value.charAt(ii);

                switch (c) {
                    case '\\':
                        this.writer.write("\\\\");
                        break;
                    case '\"':
                        this.writer.write("\\\"");
                        break;
                    case '\b':
                        this.writer.write("\\b");
                        break;
                    case '\f':
                        this.writer.write("\\f");
                        break;
                    case '\n':
                        this.writer.write("\\n");
                        break;
                    case '\r':
                        this.writer.write("\\r");
                        break;
                    case '\t':
                        this.writer.write("\\t");
                        break;
                    case '/':
                        this.writer.write("\\/");
                        break;
                    default:
                        if ((c >= '\u0000' && c <= '\u001F') || (c >= '\u007F' && c <= '\u009F') ||
                                (c >= '\u2000' && c <= '\u20FF')) {
                            String s = Integer.toHexString(c);
                            this.writer.write("\\u");

                            // Fill the value with zero's
                            for (int k = 0; k < 4 - s.length(); ++k) {
                                this.writer.write('0');
                            }

                            this.writer.write(s.toUpperCase());
                        } else {
                            this.writer.write(c);
                        }
                }
            }
        }
    }

    /**
     * Default ctor, using the conversion pattern "%m%n".
     */
    public SimpleJSONLayout() {
        this("%m%n");
    }

    /**
     * Constructor for setting the conversion pattern.
     *
     * @param pattern The pattern to use.
     */
    public SimpleJSONLayout(final String pattern) {
        super(pattern);

        setConversionPattern(pattern);
    }

    /**
     * Sets the conversion pattern. This parses the pattern into converters once
     * so that {@link #format(LoggingEvent)} can reuse them.
     *
     * @param pattern The pattern to use.
     */
    public void setConversionPattern(final String pattern) {
        super.setConversionPattern(pattern);

        final List patternConverters = new ArrayList();
        final List patternFields = new ArrayList();
        final Map ctx = new HashMap();
        PatternParser.parse(pattern, patternConverters, patternFields, ctx, RULES);

        this.patternConverters = patternConverters;
    }

    /**
     * Formats the log entry as a JSON string.
     *
     * @param loggingEvent The log event to format.
     * @return The log entry as JSON
     */
    public String format(final LoggingEvent loggingEvent) {
        return new LogWriter(loggingEvent, this.patternConverters).write();
    }
}
