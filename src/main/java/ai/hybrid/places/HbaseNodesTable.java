/*
 * Lazily opens one shared HBase handle for the fixed table, using double-checked locking on the
 * static configuration so that concurrent first callers create a single connection.
 */
package ai.hybrid.places;

import com.targetix.helpers.HbaseUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;

public class HbaseNodesTable {

    public static final String tableName = "test_nodes";

    private static final Configuration config_nodes = HbaseUtil.getHbaseConfig(tableName);

    /**
     * Volatile so that a handle assigned inside the lock is seen fully built by threads that read
     * it on the fast path without locking.
     */
    private static volatile Table table = null;

    private HbaseNodesTable() { }

    public static Table getTable() {
        if(table == null) {
            synchronized (config_nodes) {
                if (table == null) {
                    try {
                        // The connection and the table share this pool of daemon threads, half the
                        // processors but at least one, so the pool does not keep the JVM alive.
                        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
                                r -> { Thread thread = new Thread(r); thread.setDaemon(true); return thread; });
                        table = ConnectionFactory.createConnection(config_nodes, pool).getTable(TableName.valueOf(tableName), pool);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return table;
    }
}
