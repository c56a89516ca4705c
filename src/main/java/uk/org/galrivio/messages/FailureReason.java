package uk.org.galrivio.messages;

public class FailureReason {
    private String reason = "";

    public FailureReason() {
        this.reason = "Unknown Reason";
    }

    public FailureReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return this.reason;
    }
}
