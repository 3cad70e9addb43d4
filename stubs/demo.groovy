// Stand-in: a demonstration description for SubsystemBoot. Its device is not hardware: it reads
// each channel's value from a properties file (build argument or system property "demo.values",
// default stubs/demo-values.properties), read again at every group read, so editing the file
// drives the channels.
import org.apache.commons.cli.BasicParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import org.galvirio.ccs.bus.data.Alert
import org.galvirio.ccs.bus.states.AlertState
import org.galvirio.ccs.monitor.Alarm
import org.galvirio.ccs.monitor.AlertRaisingAlarm
import org.galvirio.ccs.monitor.Channel
import org.galvirio.ccs.monitor.Device
import org.galvirio.ccs.monitor.Monitor
import org.galvirio.ccs.startup.HasCommandLineOptions

/** The top component: takes the arguments that SubsystemBoot leaves over. */
class DemoTop implements HasCommandLineOptions {
    Options options = new Options().addOption("g", "greeting", true, "Greeting logged at start")
    String greeting = "demo started"

    void processCommandLineOptions(String[] args) throws ParseException {
        def line = new BasicParser().parse(options, args)
        greeting = line.getOptionValue("greeting", greeting)
        println greeting
    }

    void printHelp() {
        new HelpFormatter().printHelp("demo", options)
    }
}

/** Reads channel values, by channel name, from a properties file. */
class FileDevice implements Device {
    String name = "fileDevice"
    String file
    Properties values = new Properties()

    double readChannel(Channel ch) {
        String v = values.getProperty(ch.getPath())
        return v == null ? Double.NaN : Double.parseDouble(v.trim())
    }

    void readChannelGroup() {
        Properties p = new Properties()
        new File(file).withInputStream { p.load(it) }
        values = p
    }
}

/** Logs every alarm event. */
class LoggingAlarmHandler implements Monitor.AlarmHandler {
    static final String[] EVENTS = ["TRIP", "LIMBO_FROM_ERROR", "LIMBO_FROM_GOOD", "RESET"]

    boolean processAlarm(int event, int parm, String cause, String alarmName) {
        java.util.logging.Logger.getLogger("demo").warning("alarm " + alarmName + " " + EVENTS[event] + ": " + cause)
        return true
    }
}

/** Raises the temperature alert at the alarm's state. */
class TemperatureAlarm extends AlertRaisingAlarm {
    Alert getAlert(AlertState current, AlertState old) {
        return current == AlertState.NOMINAL && old == AlertState.NOMINAL ? null : new Alert("TemperatureAlert", "Temperature out of range")
    }
}

def values = binding.hasVariable("demoValues") ? demoValues : System.getProperty("demo.values", "stubs/demo-values.properties")
def device = new FileDevice(file: values)

demo(new DemoTop()) {
    monitor(new Monitor(), updatePeriodMillis: 1000)
    temperature(new Channel(), device: device, units: "C", format: "%.1f", description: "Box temperature",
            warnHi: 30, limitHi: 40, alarmHi: "temperatureAlarm")
    pressure(new Channel(), device: device, units: "mbar", format: "%.0f", description: "Box pressure",
            warnLo: 900, limitLo: 800, alarmLo: "pressureAlarm")
    temperatureAlarm(new TemperatureAlarm())
    pressureAlarm(new Alarm())
    alarmLogger(new LoggingAlarmHandler())
}
