import org.galvirio.ccs.bus.data.Alert
import org.galvirio.ccs.bus.states.AlertState
import org.galvirio.ccs.monitor.*

class Dev implements Device {
    String name = "dev"
    double readChannel(Channel c) { MonitorTest.V[c.path] }
}

class TAlarm extends AlertRaisingAlarm {
    Alert getAlert(AlertState now, AlertState old) { new Alert("tAlert", "t out of range") }
}

def d = new Dev()
monTop(new Object()) {
    monitor(new Monitor(), updatePeriodMillis: 50)
    a(new Channel(), device: d, warnLo: 10, limitLo: 5, alarmLo: "alarmA")
    b(new Channel(), device: d, warnLo: 10, limitLo: 5, alarmLo: "alarmA")
    t(new Channel(), device: d, warnHi: 30, limitHi: 40, alarmHi: "alarmT")
    alarmA(new Alarm())
    alarmT(new TAlarm())
    handler({ e, p, c, n -> MonitorTest.EVENTS << n + e; true } as Monitor.AlarmHandler)
}
