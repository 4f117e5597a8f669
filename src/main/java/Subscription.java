/**
 * A named feed a room window tracks: records delivered under its key reach receive, and cancel ends
 * it when a feed with the same key replaces it or the window closes.
 */
public interface Subscription {
	String getKey();

	void cancel();

	void receive(DataRecord data);
}
