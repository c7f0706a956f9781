package ls.repository.model;

/**
 * Outcome of unblocking a rebel user, who needs a seat again to be unblocked.
 */
public enum UserUnblockResult {
    OK("unblocked"),
    NO_SEAT_LICENSE("no free seats left in the license"),
    NO_SEAT_TOKEN("no free seats left in the team");

    private final String description;

    UserUnblockResult(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isError() {
        return this != OK;
    }
}
