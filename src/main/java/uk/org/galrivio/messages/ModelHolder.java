package uk.org.galrivio.messages;

import org.joda.time.LocalDateTime;

public class ModelHolder {
    private LocalDateTime model;

    public ModelHolder(LocalDateTime model) {
        this.model = model;
    }

    public LocalDateTime getModel() {
        return this.model;
    }

}
