/*
 * Feeds a batch of JSON messages (vid, lat, lon, ip) through ProviderDataSave, driven by
 * ManualBatches from START, and then reads the provider_data HBase table back. Each visitor
 * becomes a row of family f holding one column per distinct ip and day, named ip_day. The batch is
 * run and closed before the table is opened for reading.
 */
package ai.hybrid.places;

import com.targetix.helpers.HbaseUtil;

import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProviderDataSaveTest {
    // our own day: 2021-03-03 is day 18689
    private static final long START = Instant.parse("2021-03-03T10:00:00Z").toEpochMilli();
    /**
     * The base-36 clock prefix gives each run fresh row keys, so columns left by earlier runs
     * cannot enter the exact set compared below.
     */
    private static final String RUN = "st-" + Long.toString(System.currentTimeMillis(), 36) + "-";

    @Test
    void savesOneColumnPerIpAndDayOfEachVisitor() throws Exception {
        try (ManualBatches batches = new ManualBatches(() -> new ProviderDataSave().create(), START)) {
            batches.produce(message(RUN + "p", "10.6.0.1"), message(RUN + "p", "10.6.0.1"), message(RUN + "p", "10.6.0.2"),
                    message("00000000-0000-0000-0000-000000000000", "10.6.0.3"), message("%5bifa%5d", "10.6.0.4"),
                    "{\"vid\":\"" + RUN + "n\"}");
            batches.runBatch();
        }
        try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig("provider_data"));
             Table table = connection.getTable(TableName.valueOf("provider_data"))) {
            Set<String> columns = new TreeSet<>();
            // Turns the byte qualifiers of family f into strings in a sorted set, so the
            // comparison ignores order.
            table.get(new Get(Bytes.toBytes(RUN + "p"))).getFamilyMap(Bytes.toBytes("f")).keySet().forEach(c -> columns.add(Bytes.toString(c)));
            assertEquals(Set.of("10.6.0.1_18689", "10.6.0.2_18689"), columns);
            // zero and placeholder visitors are dropped, and so is a message without an ip
            assertFalse(table.exists(new Get(Bytes.toBytes("00000000-0000-0000-0000-000000000000")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("10.6.0.3_18689"))));
            assertFalse(table.exists(new Get(Bytes.toBytes("%5bifa%5d")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("10.6.0.4_18689"))));
            // The message that carries only a vid leaves the RUN + "n" row with no cells at all.
            assertTrue(table.get(new Get(Bytes.toBytes(RUN + "n"))).isEmpty());
        }
    }

    private static String message(String vid, String ip) {
        return "{\"vid\":\"" + vid + "\",\"lat\":55.75,\"lon\":37.61,\"ip\":\"" + ip + "\"}";
    }
}
