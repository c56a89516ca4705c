package uk.org.galrivio.messages;

public class ActiveFlag {
    private boolean active;

    public ActiveFlag(boolean active) {
        this.active = active;
    }

    public ActiveFlag() {
        this.active = false;
    }

    public boolean getActive() {
        return active;
    }
}
