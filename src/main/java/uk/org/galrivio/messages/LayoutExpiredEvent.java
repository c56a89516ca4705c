/*
 * Pairs an integer, returned by getLayoutId, with a ScheduleItem whose isOverlay field,
 * hasPlayLimit result and uuid answer the three other getters; those three throw if the item is
 * null.
 */
package uk.org.galrivio.messages;

import uk.org.galrivio.player.ScheduleItem;

public class LayoutExpiredEvent {

    private int index;

    private ScheduleItem player;

    public LayoutExpiredEvent(int index, ScheduleItem player) {
        this.index = index;
        this.player = player;
    }

    public int getLayoutId() {
        return  index;
    }

    public boolean isOverlay() {
        return player.isOverlay;
    }

    public boolean isInterrupt() {
        return player.hasPlayLimit();
    }

    public String getOverrideUuid() {
        return player.uuid;
    }

}
