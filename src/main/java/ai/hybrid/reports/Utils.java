/*
 * Static helpers for the reports code: a one-line text message to a bot endpoint, writing tabular
 * data as CSV or XLSX, a shared pool of HBase tables, and running a command on a remote host over
 * SSH. Hosts, ports, the user, and the key and known-hosts paths come from the properties returned
 * by PlacesUtils.getConfig, loaded once when the class is initialized.
 */
package ai.hybrid.reports;

import ai.hybrid.places.PlacesUtils;
import ai.hybrid.reports.models.FileType;

import au.com.bytecode.opencsv.CSVWriter;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.targetix.helpers.HbaseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Utils {

    public static final Properties CONFIG = PlacesUtils.getConfig();
    private static final String BOT_PORT = CONFIG.getProperty("send.bot.port");
    private static final String BOT_HOST = CONFIG.getProperty("send.bot.host");
    /**
     * Keeps one Table per table name and ZooKeeper quorum; entries are never removed.
     */
    private static final HashMap<String, Table> TABLE_POOL = new HashMap<>();

    /**
     * Opens a new socket for every message, writes it as one line and closes it along with the
     * writer; an IOException, including a refused connection, is ignored and the message is lost.
     */
    public static void sendMessage(String message) {
        try (PrintWriter printWriter = new PrintWriter(
                new Socket(BOT_HOST, Integer.parseInt(BOT_PORT)).getOutputStream())) {
            printWriter.println(message);
            printWriter.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Writes the names as a header row followed by one row per data entry; the file name gets the
     * extension of the chosen type, and any other type writes nothing.
     */
    private static void saveData(String fileName, FileType fileType, String[] names,
            Collection<String[]> data) throws IOException {
        switch (fileType) {
            case CSV:
                try (CSVWriter csvWriter = new CSVWriter(new PrintWriter(new File(fileName + ".csv")))) {
                    csvWriter.writeNext(names);
                    for (String[] values : data) {
                        csvWriter.writeNext(values);
                    }
                }
                break;
            case XLSX:
                // Row 0 holds the header and data starts at row 1: with two names and three
                // entries, rows 0 to 3 are filled.
                XSSFWorkbook workbook = new XSSFWorkbook();
                XSSFSheet sheet = workbook.createSheet();
                XSSFRow head = sheet.createRow(0);
                for (int i = 0; i < names.length; i++) {
                    head.createCell(i).setCellValue(names[i]);
                }
                int rowIdx = 1;
                for (String[] values : data) {
                    XSSFRow row = sheet.createRow(rowIdx++);
                    for (int i = 0; i < values.length; i++) {
                        row.createCell(i).setCellValue(values[i]);
                    }
                }
                // Only as many columns as there are names are resized, so values beyond them keep
                // the default width.
                for (int i = 0; i < names.length; i++) {
                    sheet.autoSizeColumn(i);
                }
                // The workbook is built in memory and written only after every row exists.
                try (FileOutputStream fos = new FileOutputStream(new File(fileName + ".xlsx"))) {
                    workbook.write(fos);
                    workbook.close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the pooled table for this name and quorum, creating its connection and table on
     * first use.
     */
    static Table getSingletonTable(String tableName, String zookeeperQuorum) {
        Table table = null;
        try {
            // Example: table "visits" with quorum "zk1" is keyed "visits_:_zk1".
            String id = tableName + "_:_" + zookeeperQuorum;
            if (TABLE_POOL.containsKey(id)) {
                table = TABLE_POOL.get(id);
            } else {
                Configuration config = HbaseUtil.getHbaseConfig(tableName, zookeeperQuorum);
                table = ConnectionFactory.createConnection(config).getTable(TableName.valueOf(tableName));
                TABLE_POOL.put(id, table);
            }
        } catch (IOException e) {
            // Connection failures surface as unchecked exceptions, so callers need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
        return table;
    }

    /**
     * Runs the command on the host as the configured user and either waits for it to end or
     * returns at once; in both cases the session is disconnected once polling ends.
     */
    public static void runRemoteScript(String remoteHost, String scriptWithParams, boolean isAwait) throws JSchException {
        String keyFileName = CONFIG.getProperty("reports.local.identity_file_name");
        String knownHostsPath = CONFIG.getProperty("reports.local.known_hosts");
        int sshPort = Integer.parseInt(CONFIG.getProperty("reports.remote.port"));
        String userName = CONFIG.getProperty("reports.remote.user");

        JSch jSch = new JSch();
        // The private key file is the client identity, and the known hosts file is what the strict
        // check below compares the host key against.
        jSch.addIdentity(keyFileName);
        jSch.setKnownHosts(knownHostsPath);
        Session session = jSch.getSession(userName, remoteHost, sshPort);
        // only hosts of the known hosts file, with the key it holds
        session.setConfig("StrictHostKeyChecking", "yes");
        session.connect();

        final ChannelExec execCh;
        try {
            execCh = (ChannelExec) session.openChannel("exec");
            execCh.setCommand(scriptWithParams);
            execCh.connect();
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }

        // Polls until the remote command reports an exit status or the channel closes, then disconnects
        Runnable awaitEnd = () -> {
            int exitStatus;
            // JSch reports -1 until the remote exit status arrives; if the channel closes first
            // the loop also ends, and -1 is printed.
            while (-1 == (exitStatus = execCh.getExitStatus()) && !execCh.isClosed()) {
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException e) {
                    // An interrupt stops polling early but still disconnects the session, and the
                    // interrupt flag stays set.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            System.out.println("Exit status: " + exitStatus);
            session.disconnect();
        };
        if (isAwait) {
            awaitEnd.run();
        } else {
            // The caller returns while the command runs, and this daemon thread does not hold the
            // JVM open.
            Thread thread = new Thread(awaitEnd, "Disconnect hook");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
