package uk.org.galrivio.messages;

public class NameHolder {
    public String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
