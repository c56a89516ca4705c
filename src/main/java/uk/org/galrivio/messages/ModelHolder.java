package uk.org.galrivio.messages;

import org.a.a.n;

public class ModelHolder {
    private n model;

    public ModelHolder(n model) {
        this.model = model;
    }

    public n getModel() {
        return this.model;
    }

}
