/*
 * Hadoop output format that writes into Aerospike. getRecordWriter reads the namespace, set, host
 * and port set by AeroUtil.getAerospikeOutputConfig and the flag set by AeroUtil.setPutLastTsFunc,
 * then opens one AerospikeClient. Each write turns the Bin's list into a list append on the record
 * keyed by the String, with an optional timestamp bin. No output check is made, and the committer
 * comes from NullOutputFormat.
 */
package com.targetix.helpers;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Operation;
import com.aerospike.client.Value;
import com.aerospike.client.cdt.ListOperation;
import com.aerospike.hadoop.mapreduce.AerospikeConfigUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

/**
 * Appends the list of each Bin to the list bin of the record keyed by the String.
 */
public class UpdateListOutputFormat extends OutputFormat<String, Bin> {
    /**
     * Bin for the time of the last write, in milliseconds since the epoch.
     */
    static final String LAST_TS_BIN = "ts";

    @Override
    public RecordWriter<String, Bin> getRecordWriter(TaskAttemptContext context) {
        Configuration conf = context.getConfiguration();
        String namespace = AerospikeConfigUtil.getOutputNamespace(conf);
        String setName = AerospikeConfigUtil.getOutputSetName(conf);
        boolean putLastTs = conf.getBoolean(AeroUtil.PUT_LAST_TS, false);
        // One client per writer, opened here and closed in close.
        AerospikeClient client = new AerospikeClient(AerospikeConfigUtil.getOutputHost(conf),
                AerospikeConfigUtil.getOutputPort(conf));

        return new RecordWriter<String, Bin>() {
            @Override
            public void write(String key, Bin bin) {
                // The Bin's value must be a List, or the cast throws ClassCastException; each
                // element is wrapped with Value.get.
                List<Value> items = ((List<?>) bin.value.getObject()).stream().map(Value::get).collect(Collectors.toList());
                Operation append = ListOperation.appendItems(bin.name, items);
                Key recordKey = new Key(namespace, setName, key);
                if (putLastTs) {
                    // Append and timestamp go in one operate call on the same record. A null
                    // policy means the client's default write policy.
                    client.operate(null, recordKey, append, Operation.put(new Bin(LAST_TS_BIN, System.currentTimeMillis())));
                } else {
                    client.operate(null, recordKey, append);
                }
            }

            @Override
            public void close(TaskAttemptContext context) {
                client.close();
            }
        };
    }

    /**
     * Nothing to validate: the output goes to Aerospike, so the path given to
     * saveAsNewAPIHadoopFile is never used.
     */
    @Override
    public void checkOutputSpecs(JobContext context) {
    }

    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
        // NullOutputFormat's committer does nothing at commit, so written records are neither
        // staged nor rolled back.
        return new NullOutputFormat<String, Bin>().getOutputCommitter(context);
    }
}
