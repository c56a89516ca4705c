package uk.org.galrivio.messages;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

public class PlayerGroups {

    public ArrayList<ScheduleItem> pendingPlayers;

    public ArrayList<ScheduleItem> activePlayers;

    public ArrayList<ScheduleItem> donePlayers;

    public String name;

    public PlayerGroups(ArrayList<ScheduleItem> pendingPlayers, ArrayList<ScheduleItem> activePlayers, ArrayList<ScheduleItem> donePlayers, String name) {
        this.pendingPlayers = pendingPlayers;
        this.activePlayers = activePlayers;
        this.donePlayers = donePlayers;
        this.name = name;
    }

}
