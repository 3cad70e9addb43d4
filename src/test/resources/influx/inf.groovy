infTop(new Object())
