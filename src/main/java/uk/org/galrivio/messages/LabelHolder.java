package uk.org.galrivio.messages;

public class LabelHolder {
    public String text;

    public LabelHolder(String text) {
        this.text = text;
    }
}
