import org.galvirio.ccs.startup.SubsystemBootTest
agentTop(new SubsystemBootTest.Top()) {
    p1(new SubsystemBootTest.Part())
    p2(new SubsystemBootTest.Part())
}
