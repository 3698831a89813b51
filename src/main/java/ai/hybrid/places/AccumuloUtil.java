/*
 * Builds Hadoop configurations that let a MapReduce-style job read from or write to an Accumulo
 * table. It does this by setting the connection details, credentials and table on a throwaway
 * `Job` and returning that job's configuration. Any setup failure is rethrown unchecked.
 */
package ai.hybrid.places;

import org.apache.accumulo.core.client.ClientConfiguration;
import org.apache.accumulo.core.client.mapreduce.AccumuloInputFormat;
import org.apache.accumulo.core.client.mapreduce.AccumuloOutputFormat;
import org.apache.accumulo.core.client.security.tokens.PasswordToken;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

public class AccumuloUtil {
    public static Configuration getInputConfig(String tableName, String instance, String user, String pass, String quorum) {
        try {
            // The `Job` only carries settings and is never submitted.
            Job job = new Job(new Configuration());

            AccumuloInputFormat.setInputTableName(job, tableName);
            AccumuloInputFormat.setConnectorInfo(job, user, new PasswordToken(pass));
            // Empty authorizations let scans see only entries with no visibility label.
            AccumuloInputFormat.setScanAuthorizations(job, new Authorizations());
            AccumuloInputFormat.setZooKeeperInstance(job, new ClientConfiguration().withInstance(instance).withZkHosts(quorum));

            return job.getConfiguration();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Configuration getOutputConfig(String tableName, String instance, String user, String pass, String quorum) {
        try {
            Job job = new Job(new Configuration());

            AccumuloOutputFormat.setDefaultTableName(job, tableName);
            // Tables are not created on demand, so the target table must already exist before
            // writing.
            AccumuloOutputFormat.setCreateTables(job, false);
            AccumuloOutputFormat.setConnectorInfo(job, user, new PasswordToken(pass));
            AccumuloOutputFormat.setZooKeeperInstance(job, new ClientConfiguration().withInstance(instance).withZkHosts(quorum));

            return job.getConfiguration();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
