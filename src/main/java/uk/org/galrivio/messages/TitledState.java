package uk.org.galrivio.messages;

public class TitledState {

    private String title;
    private boolean paused;

    public String getTitle() {
        return title;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean isActive() {
        return !paused;
    }

}
