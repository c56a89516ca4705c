/*
 * Carries the ScheduleItem list given at construction; getItems returns that same list, not a
 * copy, so changes through either reach both.
 */
package uk.org.galrivio.messages;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

public class InterruptScheduleNotifyEvent {

    private ArrayList<ScheduleItem> items;

    public InterruptScheduleNotifyEvent(ArrayList<ScheduleItem> items) {
        this.items = items;
    }

    public ArrayList<ScheduleItem> getItems() {
        return items;
    }

}
