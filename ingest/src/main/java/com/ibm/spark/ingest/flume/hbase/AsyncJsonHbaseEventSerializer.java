package com.ibm.spark.ingest.flume.hbase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.FlumeException;
import org.apache.flume.conf.ComponentConfiguration;
import org.apache.flume.sink.hbase.AsyncHbaseEventSerializer;
import org.apache.flume.sink.hbase.SimpleRowKeyGenerator;
import org.hbase.async.AtomicIncrementRequest;
import org.hbase.async.PutRequest;

/**
 * Serializes a JSON string and writes out a simple set of key/value pairs.
 *
 * Supported properties:
 *
 * - 'incrementColumn'
 * - 'suffix' : (uuid, random, timestamp, nano, nonce)
 * - 'incrementRow' : default is 'incRow'
 * - 'rowPrefix' : default 'default'
 *
 * By default, the row generated is a UUID key, blended with the given prefix and the
 * event's host header, with the format of:
 *
 * <Prefix><Host>-<UUID>
 *
 * Setting <suffix> to timestamp, nano or random replaces the UUID with the corresponding key;
 * nonce creates a key of the form <Time>-<RandomKey>-<Counter>.
 *
 * Every non-null top level JSON field becomes a column in the row.
 *
 * If incrementColumn is set to a name here, a column will be added to incrementRow (or incRow)
 * which is an atomic counter for all work done.
 *
 */
public class AsyncJsonHbaseEventSerializer implements AsyncHbaseEventSerializer {

    private byte[] table;
    protected byte[] cf;
    private byte[] payload;
    private byte[] incrementColumn;
    private byte[] incrementRow;
    private Event event;
    private String rowPrefix;
    private KeyType keyType;

    private enum KeyType {
        UUID,
        RANDOM,
        TS,
        TSNANO,
        NONCE
    }

    /**
     * Shared by every serializer instance in the JVM. getAndIncrement wraps to negative values
     * after Integer.MAX_VALUE.
     */
    protected static final AtomicInteger nonce = new AtomicInteger(0);
    /**
     * Chosen once per JVM, so nonce keys from one process share it and only the millisecond and
     * counter tell them apart.
     */
    protected static String randomKey = RandomStringUtils.randomAlphanumeric(10);

    @Override
    public void configure(Context context) {

        String incColumn = context.getString("incrementColumn");
        rowPrefix = context.getString("rowPrefix", "default");
        String suffix = context.getString("suffix", "uuid");

        // Matching is case-sensitive. Any unrecognised suffix falls back to UUID keys.
        if (suffix.equals("timestamp")) {
            keyType = KeyType.TS;
        } else if (suffix.equals("random")) {
            keyType = KeyType.RANDOM;
        } else if (suffix.equals("nano")) {
            keyType = KeyType.TSNANO;
        } else if (suffix.equals("nonce")) {
            keyType = KeyType.NONCE;
        } else {
            keyType = KeyType.UUID;
        }

        // An empty or missing incrementColumn leaves it null, so getIncrements returns an empty
        // list.
        if (incColumn != null && !incColumn.isEmpty()) {
            incrementColumn = incColumn.getBytes(Charsets.UTF_8);
        }

        incrementRow = context.getString("incrementRow", "incRow").getBytes(Charsets.UTF_8);
    }

    protected byte[] getNonceRowKey(Calendar cal) {
        String output = String.format("%s-%s-%s", cal.getTimeInMillis(), randomKey,
                nonce.getAndIncrement());
        return output.getBytes(Charsets.UTF_8);
    }

    @Override
    public void configure(ComponentConfiguration componentConfiguration) {
    }

    @Override
    public void setEvent(Event event) {
        // The instance holds only one event at a time. setEvent must be called before getActions
        // for each event.
        this.event = event;
        this.payload = event.getBody();
    }

    @Override
    public void initialize(byte[] table, byte[] cf) {
        this.table = table;
        this.cf = cf;
    }

    protected byte[] getRowKey() throws Exception {

        String prefix;

        if (this.event.getHeaders().containsKey("host")) {
            prefix = this.event.getHeaders().get("host");
        } else {
            prefix = "";
        }

        // For example, rowPrefix "default" and host "h1" give "defaulth1-", which is then passed
        // to the key generator.
        prefix = rowPrefix + prefix + "-";

        byte[] key;
        switch (keyType) {
            case TS:
                key = SimpleRowKeyGenerator.getTimestampKey(prefix);
                break;
            case TSNANO:
                key = SimpleRowKeyGenerator.getNanoTimestampKey(prefix);
                break;
            case RANDOM:
                key = SimpleRowKeyGenerator.getRandomKey(prefix);
                break;
            case NONCE:
                // Nonce keys ignore rowPrefix and the host header and look like
                // <millis>-<randomKey>-<counter>.
                key = getNonceRowKey(Calendar.getInstance());
                break;
            default:
                key = SimpleRowKeyGenerator.getUUIDKey(prefix);
                break;
        }

        return key;
    }

    @Override
    public List<AtomicIncrementRequest> getIncrements() {
        List<AtomicIncrementRequest> req = new ArrayList<AtomicIncrementRequest>();

        if (incrementColumn != null) {

            // Every event increments the same incrementRow/incrementColumn cell, so it counts all
            // events processed.
            AtomicIncrementRequest inc = new AtomicIncrementRequest(table, incrementRow, cf, incrementColumn);
            req.add(inc);
        }

        return req;
    }

    @Override
    public void cleanUp() {
    }

    protected Map<byte[], byte[]> getFields(String json) {
        Map<byte[], byte[]> fields = new HashMap<byte[], byte[]>();
        ObjectMapper mapper = new ObjectMapper();

        try {
            // A parse failure returns an empty map. A non-object root yields no fields. Either way
            // getActions emits no puts for the event.
            JsonNode root = mapper.readTree(json);

            Iterator<Map.Entry<String, JsonNode>> fieldsItr = root.fields();

            while (fieldsItr.hasNext()) {
                Map.Entry<String, JsonNode> field = fieldsItr.next();

                // Only take fields that are not null
                if (field.getValue().isNull()) {
                    continue;
                }

                byte[] col = field.getKey().getBytes(Charsets.UTF_8);
                // toString gives JSON text, so a string value "abc" is stored with its quotes, and
                // nested objects or arrays are stored as JSON text.
                byte[] val = field.getValue().toString().getBytes(Charsets.UTF_8);

                fields.put(col, val);
            }
        } catch (Throwable e) {
            // Failed to parse, do not include any fields from JSON record
        }

        return fields;
    }

    @Override
    public List<PutRequest> getActions() {
        List<PutRequest> req = new ArrayList<PutRequest>();

        try {

            byte[] rowKey = getRowKey();

            Map<byte[], byte[]> fields = getFields(new String(payload, Charsets.UTF_8));
            Set<Map.Entry<byte[], byte[]>> entries = fields.entrySet();

            for (Map.Entry<byte[], byte[]> entry : entries) {
                PutRequest putReq = new PutRequest(table, rowKey, cf, entry.getKey(), entry.getValue());
                req.add(putReq);
            }
        } catch (Exception e) {
            // Wraps failures from both key generation and field extraction.
            throw new FlumeException("Could not get row key!", e);
        }

        return req;
    }
}
