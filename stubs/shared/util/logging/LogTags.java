package shared.util.logging;

/**
 * Stand-in for the outside logging helper, which no registry serves: the log tag.
 */
public final class LogTags {
    public static final String TAG = "WhatsDeleted";

    private LogTags() {
    }
}
