/*
 * Carries one LocalDateTime, held as model and returned unchanged by getModel.
 */
package uk.org.galrivio.messages;

import org.joda.time.LocalDateTime;

public class NextScheduleUpdateEvent {
    private LocalDateTime model;

    public NextScheduleUpdateEvent(LocalDateTime model) {
        this.model = model;
    }

    public LocalDateTime getModel() {
        return this.model;
    }

}
