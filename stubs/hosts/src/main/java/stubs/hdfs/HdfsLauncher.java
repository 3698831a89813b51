// Stands for the production HDFS (nameservice ns-main): a real one-datanode MiniDFSCluster from
// hadoop-client-minicluster 3.3.4 whose namenode listens on localhost:8020, keeping its blocks and
// metadata under the folder given. Args: data_folder [port (8020)].
package stubs.hdfs;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

import java.io.File;

public class HdfsLauncher {

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8020;
        boolean fresh = !new File(base, "name-0-1/current/VERSION").exists();

        Configuration conf = new Configuration();
        conf.setBoolean("dfs.permissions.enabled", false);
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf, base)
                .nameNodePort(port)
                .numDataNodes(1)
                .format(fresh)
                .build();
        cluster.waitActive();
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::shutdown));
        System.out.println("HDFS up at hdfs://localhost:" + port + "/");
        Thread.currentThread().join();
    }
}
