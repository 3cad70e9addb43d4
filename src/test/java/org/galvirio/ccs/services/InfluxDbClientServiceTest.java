/*
 * Boots influx/inf against an InfluxDB 1.x server on localhost:8086. Before each boot, start
 * writes an <alias>_InfluxDb_system.properties file that enables the client service with the given
 * URL, database and credentials, and points the config-dir property at the temp directory. One
 * test writes single points and a batch and reads their run tags back. The other boots with an
 * unreachable URL and checks the alert that follows.
 */
package org.galvirio.ccs.services;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Agents of influx/inf.groovy with the InfluxDB 1.x server on localhost:8086. */
public class InfluxDbClientServiceTest {

    static final String URL = "http://localhost:8086", DB = "t5ccs";
    @TempDir
    Path dir;
    Subsystem s;

    InfluxDbClientService start(String alias, String url) throws Exception {
        // The file name starts with the alias, and its keys sit under
        // infTop/influxDbClientService.
        Files.writeString(dir.resolve(alias + "_InfluxDb_system.properties"), String.join("\n",
                "infTop/influxDbClientService/enabled = true", "infTop/influxDbClientService/influxDbUrl = " + url,
                "infTop/influxDbClientService/influxDbName = " + DB, "infTop/influxDbClientService/influxDbUsername = u",
                "infTop/influxDbClientService/influxDbPassword = p"));
        System.setProperty("org.galvirio.ccs.config.dir", dir.toString());
        s = BootUtils.getSubsystemFromFile("influx/inf", null, alias);
        s.start();
        return s.getAgentService(InfluxDbClientService.class);
    }

    @AfterEach
    void stop() {
        // Shuts the subsystem down before the config-dir property is cleared.
        s.shutdown();
        System.clearProperty("org.galvirio.ccs.config.dir");
    }

    static Point point(String run) {
        // Points differ only in their run tag, which the reader collects.
        return Point.measurement("m").tag("run", run).addField("v", 1.5).build();
    }

    static List<String> runs(InfluxDB client) {
        List<String> runs = new ArrayList<>();
        // With "SELECT v, run", each row is [time, v, run], so index 2 is the run. The series list
        // is null while the measurement has no points, and only the first result and series are
        // read.
        List<QueryResult.Series> series = client.query(new Query("SELECT v, run FROM m", DB)).getResults().get(0).getSeries();
        if (series != null) {
            series.get(0).getValues().forEach(row -> runs.add((String) row.get(2)));
        }
        Collections.sort(runs);
        return runs;
    }

    @Test
    void pointsReachInfluxDbWhileEnabled() throws Exception {
        InfluxDB client = InfluxDBFactory.connect(URL, "u", "p");
        // Dropping and recreating the database removes points from earlier runs, so only this
        // test's points are counted.
        client.query(new Query("DROP DATABASE " + DB));
        client.query(new Query("CREATE DATABASE " + DB));
        InfluxDbClientService influx = start("infWrite", URL);
        influx.write(point("a"));
        BatchPoints batch = influx.createBatchPoints();
        batch.point(point("b"));
        influx.write(batch);
        influx.setEnabled(false);
        // Written while disabled, this point must never reach the database.
        influx.write(point("dropped"));
        influx.setEnabled(true);
        influx.write(point("c"));
        List<String> runs = List.of();
        // Writes may land later, so this polls every 100 ms for up to 5 s until three runs appear.
        for (long end = System.currentTimeMillis() + 5000; runs.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            runs = runs(client);
        }
        client.close();
        assertEquals(List.of("a", "b", "c"), runs);
    }

    @Test
    void badUrlRaisesWarningClearedOnlyWhileDisabled() throws Exception {
        // Nothing listens on port 1, so the test expects a WARNING alert to be raised during
        // start.
        InfluxDbClientService influx = start("infBadUrl", "http://localhost:1");
        AlertService alerts = s.getAgentService(AlertService.class);
        RaisedAlertHistory alert = alerts.getRaisedAlertSummary().getRaisedAlert("InfluxDbAlert");
        assertEquals(AlertState.WARNING, alert.getLatestAlertState());
        influx.write(point("lost"));
        // While the service is enabled the alert cannot be cleared; once it is disabled, clearing
        // succeeds and the alert leaves the summary.
        assertFalse(alerts.clearAlert("InfluxDbAlert"));
        influx.setEnabled(false);
        assertTrue(alerts.clearAlert("InfluxDbAlert"));
        assertNull(alerts.getRaisedAlertSummary().getRaisedAlert("InfluxDbAlert"));
    }
}
