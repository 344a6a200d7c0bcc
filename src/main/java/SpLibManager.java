/**
 * Caches AnimationData objects by id in a static array. findOrCreateSpLib returns the first entry
 * whose id matches. Otherwise it builds a new one from filePath, loads it at once only when
 * preloading is enabled, and appends it.
 */
public final class SpLibManager {

    public static AnimationData[] spLibs;

    public static AnimationData findOrCreateSpLib(String id, String filePath) {
        boolean found = false;
        AnimationData r = null;
        for (int i = 0; spLibs != null && i < spLibs.length; i++) {
            if (spLibs[i].id.equals(id)) {
                found = true;
                if (GameMIDlet.settings.debug) {
                    System.out.println("重用旧的spLib:" + id);
                }
                r = spLibs[i];
                break;
            }
        }
        if (!found) {
            if (GameMIDlet.settings.debug) {
                System.out.println("生成新的spLib:" + id);
            }
            r = new AnimationData();
            r.setId(id);
            r.setFilePath(filePath);
            if (GameMIDlet.settings.preloadAnimations) {
                r.load();
            }

            // Every miss copies the cache into a new array one element longer. On a hit, the given
            // filePath is ignored.
            if (spLibs == null) {
                spLibs = new AnimationData[1];
            } else {
                AnimationData[] refs = new AnimationData[spLibs.length + 1];
                System.arraycopy(spLibs, 0, refs, 0, spLibs.length);
                spLibs = refs;
            }
            spLibs[spLibs.length - 1] = r;
        }
        return r;
    }
}
