/*
 * Runs DictionaryWriter.main on a copy of the heater description and deserializes the three .ser
 * files it writes next to that copy: the command, data and configuration dictionaries. main
 * finishes by calling System.exit. The test therefore installs a security manager that grants
 * every permission but turns exit into a SecurityException, and removes it in finally so that
 * later tests run without it.
 */
package org.galvirio.ccs.framework;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo.Attribute;
import org.galvirio.ccs.services.AgentCommandDictionaryService.CommandInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryWriterTest {

    static Object read(String file) throws Exception {
        // Reads a single serialized object; callers cast it to the expected dictionary type.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    @Test
    @SuppressWarnings("removal")
    void writesThreeDictionariesThatReadBack(@TempDir Path dir) throws Exception {
        Path d = dir.resolve("heater.groovy");
        Files.copy(getClass().getResourceAsStream("/config/heater.groovy"), d);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            // The SecurityException marks the point where main reached its exit after writing the
            // files.
            assertThrows(SecurityException.class, () -> DictionaryWriter.main(new String[]{"-d", d.toString(), "-a", "dictHeater"}));
        } finally {
            System.setSecurityManager(null);
        }
        Map<?, ?> commands = (Map<?, ?>) read(d + "_commandDictionary.ser");
        assertEquals(List.of(new CommandInfo("heat", List.of("c"), "heat")), commands.get("cfgHeater"));
        // A component without commands still gets an entry, holding an empty list.
        assertEquals(List.of(), commands.get("cfgHeater/box"));

        DataProviderDictionary data = (DataProviderDictionary) read(d + "_dataDictionary.ser");
        assertEquals(1, data.size());
        DataProviderInfo box = data.getDataProviderInfoForPath("box");
        assertEquals("K", box.getAttributeValue(Attribute.UNITS));
        assertEquals("Box", box.getAttributeValue(Attribute.DESCRIPTION));
        assertEquals(3, box.getAttributes().length); // units, description, page: no null alarm names

        ConfigurationInfo conf = (ConfigurationInfo) read(d + "_configurationDictionary.ser");
        // setPoint must come through as final, in category Heat, with its default value of 20.0.
        assertEquals(10, conf.getAllParameterInfo().size());
        assertTrue(conf.getAllParameterInfo().stream().anyMatch(p -> p.getPathName().equals("cfgHeater/setPoint")
                && p.getCurrentValue().equals("20.0") && p.isFinal() && p.getCategoryName().equals("Heat")));
    }
}
