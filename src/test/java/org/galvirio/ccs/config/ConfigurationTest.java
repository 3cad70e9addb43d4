/*
 * Boots the heater description against properties files written into a temporary directory, then
 * checks what the configuration service loads, saves and refuses. Each test writes files named top
 * component, category and tag, such as cfgHeater_Heat_t1.properties. boot then points the
 * config-dir system property at the directory and builds a fresh subsystem, and clear removes that
 * property after every test. The last test runs the safe writer's main on the same description and
 * checks the per-category _safe files it produces.
 */
package org.galvirio.ccs.config;

import static org.junit.jupiter.api.Assertions.*;

import groovy.lang.GroovyObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.framework.ConfigurationServiceException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    /**
     * Description resource passed as descriptionName to every boot and as the -d option of the
     * safe writer.
     */
    static final String D = "config/heater.groovy";
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // The property is JVM-wide, so leaving it set would send later tests to a temp directory
        // that JUnit has already deleted.
        System.clearProperty("org.galvirio.ccs.config.dir");
    }

    /**
     * A null startupConfig leaves the argument out, so the default tag applies; the first test
     * shows that this reads the _system files. save goes in as the string "true" or "false".
     */
    Subsystem boot(String startupConfig, boolean save) {
        System.setProperty("org.galvirio.ccs.config.dir", dir.toString());
        // Map.of is immutable, so it is copied into a HashMap to allow the optional put below.
        Map<String, String> args = new HashMap<>(Map.of("descriptionName", D, "saveInitialConfiguration", "" + save));
        if (startupConfig != null) {
            args.put("startupConfig", startupConfig);
        }
        return BootUtils.getSubsystemFromLookup(BootUtils.buildComponentLookupFromDescription(args, null), null);
    }

    static GroovyObject heater(Subsystem s) {
        // The top component of this description is a Groovy object, so tests read its fields by
        // property name.
        return (GroovyObject) s.getComponentLookup().getTopComponentNode().getComponent();
    }

    /**
     * Returns the current value, as a string, of the first parameter whose path ends in "/name";
     * get() throws NoSuchElementException if none matches.
     */
    static String value(Subsystem s, String name) {
        return s.getAgentService(ConfigurationService.class).getConfigurationInfo().getAllParameterInfo().stream()
                .filter(p -> p.getPathName().endsWith("/" + name)).findFirst().get().getCurrentValue();
    }

    void write(String file, String text) throws Exception {
        Files.writeString(dir.resolve(file), text);
    }

    @Test
    void loadsByTagAndByDefaultTag() throws Exception {
        write("cfgHeater_Heat_t1.properties", "cfgHeater/zones = [x, y]\ncfgHeater/gains = {p=1, i=2}\ncfgHeater/setPoint = 25.5\n");
        write("cfgHeater_Misc_t1.properties", "cfgHeater/level = 7\n");
        write("cfgHeater_InfluxDb_system.properties", "cfgHeater/influxDbClientService/influxDbName = sysdb\n");
        Subsystem s = boot("t1", false);
        GroovyObject h = heater(s);
        assertEquals(List.of("x", "y"), h.getProperty("zones"));
        assertEquals(Map.of("p", "1", "i", "2"), h.getProperty("gains"));
        assertEquals(25.5, h.getProperty("setPoint"));
        assertEquals(1, h.getProperty("calls"));
        // The file sets 7, but the test expects the component to report -7, so the value does not
        // reach the field unchanged.
        assertEquals(-7, h.getProperty("level"));
        // No InfluxDb file carries tag t1, so influxDbName stays null under that tag; the untagged
        // boot below picks up the _system file.
        assertNull(value(s, "influxDbName"));

        s = boot(null, false);
        // Without tag t1 the Heat file is not read, so zones keeps its default, an empty list.
        assertEquals(List.of(), heater(s).getProperty("zones"));
        assertEquals("sysdb", value(s, "influxDbName"));
    }

    @Test
    void initialFileRoundTrips() throws Exception {
        Path f = dir.resolve("ic.properties");
        Files.writeString(f, "cfgHeater/gains = {a=b}\n");
        // The "(_initialConfiguration_)" prefix followed by a path reads that file; with save true
        // the file is then rewritten with the whole initial configuration, 10 sorted lines that
        // keep the given gains.
        boot("(_initialConfiguration_)" + f, true);
        List<String> saved = Files.readAllLines(f);
        assertEquals(10, saved.size());
        assertEquals(saved.stream().sorted().toList(), saved);
        assertTrue(saved.contains("cfgHeater/gains = {a=b}"));
        // A second boot from the saved file must leave it byte for byte unchanged.
        boot("(_initialConfiguration_)" + f, true);
        assertEquals(saved, Files.readAllLines(f));
        // With no path after the prefix, the file is written into the config dir as
        // cfgHeater_initialConfiguration.properties, and gains keeps its empty default.
        boot("(_initialConfiguration_)", true);
        assertTrue(Files.readString(dir.resolve("cfgHeater_initialConfiguration.properties")).contains("gains = {}"));
    }

    @Test
    void refusesLongAndBadValues() throws Exception {
        write("cfgHeater_Heat_big.properties", "cfgHeater/zones = [a, b, c]\n");
        write("cfgHeater_Misc_bad.properties", "cfgHeater/level = x\n");
        // Three zones exceed the allowed length of zones, and "x" cannot be converted for level,
        // so both boots throw.
        assertTrue(assertThrows(ConfigurationServiceException.class, () -> boot("big", false)).getMessage().contains("maximum length"));
        assertThrows(ConfigurationServiceException.class, () -> boot("bad", false));
    }

    @Test
    void safeWriterWritesFinalParametersOnce() throws Exception {
        System.setProperty("org.galvirio.ccs.config.dir", dir.toString());
        // Only final parameters are written, one file per category: Heat gets setPoint only, and
        // Misc, which has none, gets no file.
        SafeConfigurationPropertiesFileWriter.main(new String[]{"-d", D});
        Path heat = dir.resolve("cfgHeater_Heat_safe.properties");
        assertEquals(List.of("cfgHeater/setPoint = 20.0"), Files.readAllLines(heat));
        List<String> influx = Files.readAllLines(dir.resolve("cfgHeater_InfluxDb_safe.properties"));
        assertEquals(5, influx.size());
        assertEquals(influx.stream().sorted().toList(), influx);
        assertFalse(Files.exists(dir.resolve("cfgHeater_Misc_safe.properties")));

        // An existing file, even an empty one, makes the writer stop with "already exists"; -o
        // overwrites it.
        Files.writeString(heat, "");
        assertTrue(assertThrows(RuntimeException.class, () -> SafeConfigurationPropertiesFileWriter.main(new String[]{"-d", D}))
                .getMessage().contains("already exists"));
        SafeConfigurationPropertiesFileWriter.main(new String[]{"-d", D, "-o"});
        assertEquals(List.of("cfgHeater/setPoint = 20.0"), Files.readAllLines(heat));
    }
}
