/**
 * One run of floor cells (decoration 50) in a map row, with the segments a fighter can reach
 * from it.
 */
public final class Segment
{
	public int id, column, row, length;
	public int linkCount;
	public Segment[] links = new Segment[20];

	public final void reset()
	{
		for (int i = 0; i < links.length; i++)
			links[i] = null;
		linkCount = 0;
	}

	/**
	 * A jump climbs about 110 px and a row is 83, so another segment is reachable when it lies at
	 * most one row above or anywhere below, and its columns overlap this one's or come within one
	 * cell of them.
	 */
	public final boolean isLinked(Segment other)
	{
		// For example, this at column 2, length 3, row 1 links to row 0 at columns 0-1, since 0 +
		// 2 >= 2.
		return other != this && other.row >= row - 1 && other.column <= column + length
			&& other.column + other.length >= column;
	}
}
