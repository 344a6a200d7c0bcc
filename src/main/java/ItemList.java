/*
 * Growable list that collects byte values or Unit objects in a Vector and converts them to an
 * array of that kind on demand.
 */
import java.util.Vector;

public final class ItemList {
    private Vector items = new Vector();

    /**
     * Returns null for an empty list. Each value keeps only its low byte, so 300 becomes 44, and
     * any Unit in the list makes the cast fail.
     */
    public final byte[] toByteArray() {
        byte[] items = null;
        if (this.items.size() > 0) {
            items = new byte[this.items.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = ((Integer) this.items.elementAt(i)).byteValue();
            }
        }
        return items;
    }

    public final Unit[] toUnitArray() {
        Unit[] items = null;
        if (this.items.size() > 0) {
            items = new Unit[this.items.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (Unit) this.items.elementAt(i);
            }
        }
        return items;
    }

    public final void addByte(int n) {
        items.addElement(new Integer(n));
    }

    public final void addUnit(Unit unit) {
        items.addElement(unit);
    }
}
