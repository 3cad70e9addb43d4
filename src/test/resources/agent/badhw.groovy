import org.galvirio.ccs.AgentTest
hw(new AgentTest.Bad()) {
    bad2(new AgentTest.Bad())
}
