/**
 * Key codes the menu's jump table uses besides the confirm code 8.
 */
public final class Keys {
	/** The mapped back key (KeyMapper.keyPound). */
	public static final byte cancel = -7;
}
