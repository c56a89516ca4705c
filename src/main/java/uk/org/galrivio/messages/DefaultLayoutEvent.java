/*
 * Wraps one ScheduleItem, in a public field named player, for receivers.
 */
package uk.org.galrivio.messages;

import uk.org.galrivio.player.ScheduleItem;

public class DefaultLayoutEvent {

    public ScheduleItem player;

    public DefaultLayoutEvent(ScheduleItem player) {
        this.player = player;
    }

}
