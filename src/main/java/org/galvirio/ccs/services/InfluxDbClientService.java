/*
 * Manages one InfluxDB client for an agent and passes metric points written by other code to it.
 * The influxDb field holds either a batching client built from the configured URL, credentials and
 * database, or a DummyInfluxDb that drops writes. preInit registers the connection alert, preStart
 * opens the client if the service is enabled, setEnabled reopens or closes it at runtime, and
 * preShutdown closes it. preInit has to run before preStart, because a failed connection attempt
 * raises the registered alert through alertService.
 */
package org.galvirio.ccs.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.influxdb.BatchOptions;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.galvirio.ccs.ServiceLifecycle;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.config.SingleCategoryTag;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * Creates a InfluxDbClient. If the service is enabled but cannot be
 * initialized (no url for instance), it raises a warning alert and logs an
 * error message. If it is disabled - it will close the InfluxDbClient. When
 * the initialization succeeds after the alert was raised, the alert is set
 * back to NOMINAL.
 *
 */
@SuppressWarnings("CheckReturnValue")
public class InfluxDbClientService implements AgentService, ServiceLifecycle {

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.services.influxDb");

    @ConfigurationParameter(isFinal = true, category = "InfluxDb")
    private volatile String influxDbUrl;

    @ConfigurationParameter(isFinal = true, category = "InfluxDb")
    private volatile String influxDbName;

    @ConfigurationParameter(isFinal = true, category = "InfluxDb")
    private volatile String influxDbUsername;

    @ConfigurationParameter(isFinal = true, category = "InfluxDb")
    private volatile String influxDbPassword;

    @ConfigurationParameter(isFinal = true, category = "InfluxDb", maxLength = 10)
    private volatile Map<String, String> globalTags = new ConcurrentHashMap<>();

    @ConfigurationParameter(category = "InfluxDb")
    private volatile boolean enabled = false;

    /**
     * Set only after preStart's first connection attempt, so setEnabled can tell whether it may
     * open a connection itself.
     */
    private volatile boolean hasStarted = false;

    @LookupField(strategy = LookupField.Strategy.TREE)
    AlertService alertService;

    private final Alert influxDbAlert = new Alert("InfluxDbAlert", "Alert raised when there is a connection problem to InfluxDb");
    /**
     * Starts as the no-op client, so writes made before preStart, while disabled, or after a
     * failed connect are silently dropped.
     */
    private volatile InfluxDB influxDb = new DummyInfluxDb();

    @Override
    public String getAgentServiceName() {
        return "influxDbClientService";
    }

    @Override
    public boolean startForAgent(AgentInfo agentInfo) {
        // Enum compareTo follows declaration order, so only agent types declared at or after
        // WORKER run this service; for the others it returns false.
        if (agentInfo.getType().compareTo(AgentInfo.AgentType.WORKER) >= 0) {
            // Sets the default category tag for the "InfluxDb" category, which every configuration
            // parameter above uses.
            SingleCategoryTag.setDefaultForCategory("InfluxDb", "system");
            return true;
        }
        return false;
    }

    @ConfigChanger
    public void setEnabled(boolean enabled) {
        if (enabled) {
            this.enabled = enabled;
            // Before preStart has run, only the flag is recorded, and preStart then opens the
            // connection. Afterwards the current client is closed before a new one is opened.
            if (hasStarted) {
                closeInfluxDbConnection();
                initializeInfluxDbConnection();
            }
        } else {
            // The close must come before the flag is cleared, because closeInfluxDbConnection does
            // nothing once enabled is false.
            closeInfluxDbConnection();
            this.enabled = enabled;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void preStart() {
        initializeInfluxDbConnection();
        hasStarted = true;
    }

    @Override
    public void preInit() {
        alertService.registerAlert(influxDbAlert, new ClearAlertHandler() {
            @Override
            public ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
                // The connection alert can be cleared only while the service is disabled; while
                // enabled it stays until a successful connection sets it back to NOMINAL.
                if (!enabled) {
                    return ClearAlertCode.CLEAR_ALERT;
                }
                return ClearAlertCode.DONT_CLEAR_ALERT;
            }
        });
    }

    private boolean initializeInfluxDbConnection() {
        // Being disabled counts as success: nothing is opened and influxDb is left as it is.
        if (!enabled) {
            return true;
        }
        try {
            // A null or empty URL is rejected before any connect call, so the catch below only
            // closes the dummy and raises the WARNING with this message.
            if (influxDbUrl == null || influxDbUrl.isEmpty()) {
                throw new RuntimeException("When the InfluxDb service is activated, the URL and credetnials must be specified.");
            }
            influxDb = InfluxDBFactory.connect(influxDbUrl, influxDbUsername, influxDbPassword);
            // setDatabase returns the client to keep using, so the field is reassigned instead of
            // relying on the call changing the client in place.
            influxDb = influxDb.setDatabase(influxDbName);
            Pong p = influxDb.ping();
            // A null Pong is treated the same as a bad one, and the message then contains "null".
            if (p == null || !p.isGood()) {
                throw new RuntimeException("Could not connect with InfluxDb " + p);
            }
            // With these options the client queues points and sends them once 2000 are pending or
            // every 500 ms. Batch write failures are only logged through the handler, so the
            // failed points are lost.
            influxDb = influxDb.enableBatch(BatchOptions.DEFAULTS
                    .actions(2000)
                    .flushDuration(500)
                    .exceptionHandler((failedPoints, throwable) -> LOG.severe(throwable.toString())));

            LOG.log(Level.FINE, "Initialized InfluxDb with URL {0}", influxDbUrl);

            // A recovery notice is sent only when the alert has history and its latest state is
            // not NOMINAL. A first connection that succeeds therefore raises nothing.
            RaisedAlertHistory history = alertService.getRaisedAlertSummary().getRaisedAlert(influxDbAlert.getAlertId());
            if (history != null && history.getLatestAlertState() != AlertState.NOMINAL) {
                alertService.raiseAlert(influxDbAlert, AlertState.NOMINAL, "Successfully initialized InfluxDb " + influxDbUrl);
            }
            return true;
        } catch (Exception e) {
            // Any failure in the steps above ends here: a missing URL, connect, setDatabase, ping
            // or batch setup. It closes the client opened here and puts the dummy back, so writes
            // are dropped, raises a WARNING alert with the exception message and returns false.
            influxDb.close();
            influxDb = new DummyInfluxDb();
            alertService.raiseAlert(influxDbAlert, AlertState.WARNING, e.getMessage());
            LOG.log(Level.SEVERE, "Problem initializing the connection to InfluxDb", e);
            return false;
        }
    }

    private void closeInfluxDbConnection() {
        // Acts only while enabled. When disabled, influxDb is already the dummy or was never
        // replaced, so there is nothing to close.
        if (enabled) {
            LOG.log(Level.FINE, "Closed connection to InfluxDb {0}", influxDbUrl);
            influxDb.close();
            // The dummy is put back right away, so a write arriving after close goes to the no-op
            // client and not to the closed one.
            influxDb = new DummyInfluxDb();
        }
    }

    @Override
    public void preShutdown() {
        // Goes through closeInfluxDbConnection, so shutting down a disabled service is a no-op.
        closeInfluxDbConnection();
    }

    public void write(Point point) {
        // The point is only formatted into the message when FINE logging is enabled.
        LOG.log(Level.FINE, "Writing to point influxDb {0}", point);
        // Uses whichever client the field holds at call time. With the batching client the point
        // is queued, with the dummy it is discarded.
        influxDb.write(point);
    }

    public void write(BatchPoints points) {
        LOG.log(Level.FINE, "Writing to batch of points influxDb {0}", points);
        // Like the single-point write, this goes to the current client and is dropped when that
        // client is the dummy.
        influxDb.write(points);
    }

    public Map<String, String> getGlobalTags() {
        // Returns the field's own map, not a copy, so callers see and share later changes to it.
        return globalTags;
    }

    public BatchPoints createBatchPoints() {
        // Reads influxDbName at call time, so the batch targets the configured database even while
        // the service is disabled. Global tags are not added here.
        return BatchPoints.database(influxDbName).build();
    }

    /**
     * Placeholder used while no connection is open: writes and close are
     * silently ignored, everything else is unsupported.
     */
    private static class DummyInfluxDb implements InfluxDB {

        /**
         * Configuration and capability calls on the dummy throw. initializeInfluxDbConnection
         * calls setDatabase, ping and enableBatch only on the client returned by the factory,
         * never on the dummy.
         */
        public InfluxDB setLogLevel(LogLevel logLevel) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB enableGzip() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB disableGzip() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isGzipEnabled() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB enableBatch() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public InfluxDB enableBatch(BatchOptions bo) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB enableBatch(int i, int i1, TimeUnit tu) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB enableBatch(int i, int i1, TimeUnit tu, ThreadFactory tf) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB enableBatch(int i, int i1, TimeUnit tu, ThreadFactory tf, BiConsumer<Iterable<Point>, Throwable> bc, ConsistencyLevel cl) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InfluxDB enableBatch(int i, int i1, TimeUnit tu, ThreadFactory tf, BiConsumer<Iterable<Point>, Throwable> bc) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void disableBatch() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isBatchEnabled() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Throws instead of returning a bad Pong. The ping check runs only after the field has
         * been replaced by a factory client.
         */
        @Override
        public Pong ping() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String version() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Every write overload is an empty body, so points sent while no connection is open vanish
         * without an error.
         */
        @Override
        public void write(Point point) {
        }

        public void write(String string) {
        }

        public void write(List<String> list) {
        }

        public void write(String string, String string1, Point point) {
        }

        public void write(int i, Point point) {
        }

        @Override
        public void write(BatchPoints bp) {
        }

        /**
         * Also does nothing, unlike the query and admin methods, so any write path on the dummy
         * drops data quietly.
         */
        public void writeWithRetry(BatchPoints bp) {
        }

        public void write(String string, String string1, ConsistencyLevel cl, String string2) {
        }

        public void write(String string, String string1, ConsistencyLevel cl, TimeUnit tu, String string2) {
        }

        public void write(String string, String string1, ConsistencyLevel cl, List<String> list) {
        }

        public void write(String string, String string1, ConsistencyLevel cl, TimeUnit tu, List<String> list) {
        }

        public void write(int i, String string) {
        }

        public void write(int i, List<String> list) {
        }

        /**
         * Query methods are not supported on the dummy, so a caller that queries through a
         * disconnected client gets UnsupportedOperationException instead of an empty result.
         */
        public QueryResult query(Query query) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void query(Query query, Consumer<QueryResult> cnsmr, Consumer<Throwable> cnsmr1) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void query(Query query, int i, Consumer<QueryResult> cnsmr) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void query(Query query, int i, BiConsumer<Cancellable, QueryResult> bc) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void query(Query query, int i, Consumer<QueryResult> cnsmr, Runnable rnbl) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void query(Query query, int i, BiConsumer<Cancellable, QueryResult> bc, Runnable rnbl) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void query(Query query, int i, BiConsumer<Cancellable, QueryResult> bc, Runnable rnbl, Consumer<Throwable> cnsmr) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public QueryResult query(Query query, TimeUnit tu) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Database and retention-policy administration throws on the dummy as well. Such calls
         * only work through a connected client.
         */
        public void createDatabase(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void deleteDatabase(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public List<String> describeDatabases() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean databaseExists(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Flush throws on the dummy. closeInfluxDbConnection calls close, not flush, so it does
         * not reach this method.
         */
        public void flush() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Does nothing, so the catch block and closeInfluxDbConnection can call close whether the
         * field holds the dummy or a real client.
         */
        @Override
        public void close() {
        }

        public InfluxDB setConsistency(ConsistencyLevel cl) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * initializeInfluxDbConnection calls setDatabase only on the client returned by the
         * factory, so this throwing version is not reached during a normal connect.
         */
        @Override
        public InfluxDB setDatabase(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Retention-policy changes are rejected on the dummy, like the other configuration
         * setters.
         */
        public InfluxDB setRetentionPolicy(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void createRetentionPolicy(String string, String string1, String string2, String string3, int i, boolean bln) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void createRetentionPolicy(String string, String string1, String string2, int i, boolean bln) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void createRetentionPolicy(String string, String string1, String string2, String string3, int i) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Dropping a policy also throws, which keeps the whole administration surface of the dummy
         * unsupported.
         */
        public void dropRetentionPolicy(String string, String string1) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

}
