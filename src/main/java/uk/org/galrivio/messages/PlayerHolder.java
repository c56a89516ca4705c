package uk.org.galrivio.messages;

import uk.org.galrivio.player.ScheduleItem;

public class PlayerHolder {

    public ScheduleItem player;

    public PlayerHolder(ScheduleItem player) {
        this.player = player;
    }

}
