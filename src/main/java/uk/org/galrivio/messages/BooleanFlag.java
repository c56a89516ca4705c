package uk.org.galrivio.messages;

public class BooleanFlag {
    private boolean enabled = false;

    public BooleanFlag() { }

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
