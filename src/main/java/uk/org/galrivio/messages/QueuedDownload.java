package uk.org.galrivio.messages;

import java.util.UUID;

import org.joda.time.LocalDateTime;

public class QueuedDownload {

    public String uuid;

    public int layoutId;

    public int count;

    public LocalDateTime lock;

    public int duration = 0;

    public boolean downloadRequired = false;

    public String changeMode = "queue";

    public QueuedDownload(int layoutId, int duration, boolean downloadRequired, String changeMode) {
        this.layoutId = layoutId;
        this.duration = duration;
        this.downloadRequired = downloadRequired;
        this.changeMode = changeMode;
        this.uuid = UUID.randomUUID().toString();
        this.lock = LocalDateTime.now();
    }

    public boolean isReady() {
        // Without a duration, ready as soon as anything has been counted
        if (this.duration == 0) {
            return (count > 0);
        } else {
            try {
                return LocalDateTime.now().isAfter(this.lock.plusSeconds(this.duration));
            } catch (Exception e) {
                return true;
            }
        }
    }
}
