import org.galvirio.ccs.commons.annotations.ConfigurationParameter as P
import org.galvirio.ccs.framework.annotations.BusCommand
import org.galvirio.ccs.framework.annotations.ConfigChanger
import org.galvirio.ccs.monitor.Channel

class Heater {
    @P(category = "Heat", maxLength = 2) List<String> zones = []
    @P(category = "Heat", isFinal = true) double setPoint = 20
    @P(category = "Heat") Map<String, String> gains = [:]
    @P(category = "Misc") int level
    int calls

    @ConfigChanger(propertyName = "setPoint") void point(double v) { setPoint = v; calls++ }
    @ConfigChanger void setLevel(int v) { level = -v }
    @BusCommand(argNames = ["c"], doc = "heat") void heat(double c) {}
}

cfgHeater(new Heater()) {
    box(new Channel(), units: "K", description: "Box")
}
