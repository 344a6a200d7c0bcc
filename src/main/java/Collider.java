/**
 * Pairs a bounding rectangle with a frame number and has no behavior of its own.
 */
public final class Collider
{
	public Rect2 bounds;
	public byte frame;
	public Collider()
	{
	}
}
