package uk.org.galrivio.messages;

public class DisabledFlag {
    private boolean disabled = false;

    public DisabledFlag() {
    }

    public DisabledFlag(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getDisabled() {
        return this.disabled;
    }
}
