// Schema of the production HBase tables: makes each table of the schema file (lines "table family
// [max versions]") that the HBase at the quorum does not have yet. Args: schema_file [quorum (localhost:2181)].
package stubs.hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;

public class HbaseSchema {

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", args.length > 1 ? args[1] : "localhost:2181");
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            for (String line : Files.readAllLines(Paths.get(args[0]))) {
                String[] fields = line.trim().split("\\s+");
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                TableName table = TableName.valueOf(fields[0]);
                if (admin.tableExists(table)) {
                    continue;
                }
                ColumnFamilyDescriptorBuilder family = ColumnFamilyDescriptorBuilder.newBuilder(fields[1].getBytes());
                if (fields.length > 2) {
                    family.setMaxVersions(Integer.parseInt(fields[2]));
                }
                admin.createTable(TableDescriptorBuilder.newBuilder(table).setColumnFamily(family.build()).build());
                System.out.println("created " + line.trim());
            }
        }
    }
}
