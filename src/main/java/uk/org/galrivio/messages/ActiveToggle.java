package uk.org.galrivio.messages;

public class ActiveToggle {

    private boolean active = false;

    public ActiveToggle() {
    }

    public ActiveToggle(boolean initialState) {
        this.active = initialState;
    }

    public boolean getActive() {
        return this.active;
    }
}
