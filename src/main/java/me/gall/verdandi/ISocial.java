package me.gall.verdandi;

/**
 * Sharing and scheduled local notifications.
 */
public interface ISocial {

	/** addShareItem type: add the target. */
	int ADD = 0;

	/** addShareItem type: remove the target. */
	int REMOVE = 1;

	void addNativeNotification(int id, int iconID, String title, String content, String url, long time);

	/**
	 * type is ADD or REMOVE.
	 */
	void addShareItem(int type, String item, String param, String target);

	void resetShareItemList();

	void share(int limit);

	/**
	 * Like share, but with the text to share given.
	 */
	void share2(String text, int limit);
}
