package uk.org.galrivio.messages;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

public class ItemListHolder {

    private ArrayList<ScheduleItem> items;

    public ItemListHolder(ArrayList<ScheduleItem> items) {
        this.items = items;
    }

    public ArrayList<ScheduleItem> getItems() {
        return items;
    }

}
