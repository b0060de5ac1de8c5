/**
 * The current target of a computer-controlled fighter: type 0 is none, type 1 a fighter.
 */
public final class Opponent
{
	public int type;
	public int x;
	public Player2 targetPlayer;
	public Enemy targetItem;

	public final Segment getSegment()
	{
		// Only a fighter target has a segment; with type 1, targetPlayer must be set.
		if (type != 1)
			return null;
		return targetPlayer.segment;
	}

	public final void clear()
	{
		type = 0;
		targetPlayer = null;
		targetItem = null;
	}

	/**
	 * Follows the target fighter and drops it once it has fallen.
	 */
	public final void update()
	{
		if (type != 1)
			return;
		// x keeps the fallen fighter's last position, since clear leaves it.
		x = targetPlayer.posX;
		if (targetPlayer.fallen)
			clear();
	}
}
