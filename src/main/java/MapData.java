/**
 * Plain mutable record: position, size, name, flags, kind, an attached BattleUnit and nested
 * dialog text.
 */
public final class MapData {
    public short x;
    public short y;
    public String name;
    public boolean visible;
    public boolean active;
    public short width;
    public short height;
    public BattleUnit unit;
    public short kind;
    public boolean locked;
    public String[][] dialogLines;
}
