package uk.org.galrivio.messages;

import uk.org.galrivio.player.ScheduleItem;

public class PlayerItem {

    private int index;

    private ScheduleItem player;

    public PlayerItem(int index, ScheduleItem player) {
        this.index = index;
        this.player = player;
    }

    public int getIndex() {
        return  index;
    }

    public boolean isOnline() {
        return player.isOverlay;
    }

    public boolean isPlaying() {
        return player.hasPlayLimit();
    }

    public String getHostName() {
        return player.uuid;
    }

}
