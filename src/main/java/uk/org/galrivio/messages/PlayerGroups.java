package uk.org.galrivio.messages;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

public class PlayerGroups {

    public ArrayList<ScheduleItem> layouts;

    public ArrayList<ScheduleItem> overlays;

    public ArrayList<ScheduleItem> interrupts;

    public String name;

    public PlayerGroups(ArrayList<ScheduleItem> layouts, ArrayList<ScheduleItem> overlays, ArrayList<ScheduleItem> interrupts, String name) {
        this.layouts = layouts;
        this.overlays = overlays;
        this.interrupts = interrupts;
        this.name = name;
    }

}
