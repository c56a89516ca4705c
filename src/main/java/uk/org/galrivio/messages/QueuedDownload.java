package uk.org.galrivio.messages;

import java.util.UUID;

import org.joda.time.LocalDateTime;

public class QueuedDownload {

    public String uuid;

    public int scheduleId;

    public int count;

    public LocalDateTime lock;

    public int layoutId = 0;

    public boolean complete = false;

    public String queueName = "queue";

    public QueuedDownload(int scheduleId, int layoutId, boolean complete, String queueName) {
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.complete = complete;
        this.queueName = queueName;
        this.uuid = UUID.randomUUID().toString();
        this.lock = LocalDateTime.now();
    }

    public boolean isReady() {
        // Without a layoutId, ready as soon as anything has been counted
        if (this.layoutId == 0) {
            return (count > 0);
        } else {
            try {
                return LocalDateTime.now().isAfter(this.lock.plusSeconds(this.layoutId));
            } catch (Exception e) {
                return true;
            }
        }
    }
}
