/*
 * Steers one computer-controlled Player2 toward a target chosen by spawnOpponent, by setting its
 * moveLeft/moveRight flags and calling tryLaunch. initSegments turns runs of map tile 50 into
 * linked Segment platforms; these and the breadth-first search buffers are static and shared by
 * all instances. On each tick, updateControl recomputes a route with computePath whenever the
 * player lands on a new segment, then updateState picks a direction from the next segment on that
 * route. States 1 and 2 press left and right, and state 16 waits a few ticks before returning to
 * 0.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelController
{
	public int state, nextState;
	/**
	 * Segment ids from the target back to the start, filled by computePath; path[pathIndex] is the
	 * next segment to reach.
	 */
	public int[] path;
	public int pathLength, pathIndex;
	public static Segment[] segments;
	public static int segmentCount;
	public Player2 player;
	public Opponent opponent;
	public static int queueSize;
	public static int queueHead;
	public static int[] queue;
	public static int[] parents;
	/**
	 * The x value the player is steered toward or past; set in state 0 and read by states 1 and 2.
	 */
	public int threshold;
	public int lastSegmentIndex;
	public int timer;
	public int lastX;
	public int lastY;
	public int distanceMoved;
	
	public LevelController()
	{
		// Segments and search buffers are allocated only by the first instance and reused
		// afterwards.
		if(segments == null)
		{
			segments = new Segment[20];
			segmentCount = 0;
			if(queue == null) queue = new int[30];
			if(parents == null) parents = new int[30];
		}
		player = new Player2();
		player.randomizeStyle();
		opponent = new Opponent();
		path = new int[30];
	}
	
	public final void render(Graphics g, int x, int y)
	{
		player.draw(g, player.posX + x, player.posY + y);
	}

	public final void update()
	{
		updateControl();
		player.update();
		if (player.state == 3 && player.speedY > 4)
			player.downHeld = true;
		if (Cucku.len(player.posX - GameThread.player.posX, player.posY - GameThread.player.posY) > 24576 && 
			player.distanceTimer < 20)
		{
			player.distanceTimer = 20;
		}
	}

	public final void resetTimer()
	{
		state = 16;
		timer = getTimerDuration();
	}

	public final int getTimerDuration()
	{
		return 5;
	}

	public final void trackDistance()
	{
		int moved = Cucku.abs(lastX - player.posX) + Cucku.abs(lastY - player.posY);
		distanceMoved += moved;
		// Every tenth tick, a total movement under 100 since the last check picks a fresh target;
		// the sum then restarts.
		if (GameThread.tickCount % 10 == 0)
		{
			if (distanceMoved < 100)
			{
				spawnOpponent();
			}
			distanceMoved = 0;
		}
		lastX = player.posX;
		lastY = player.posY;
	}

	public final void showMessage()
	{
		String s = LevelController.messages[Cucku.nextInt() % LevelController.messages.length];
		GameCanvas.gameScene.spawnText( 6, player.posX, player.posY, s);
	}

	public final void updateControl()
	{
		trackDistance();
		opponent.update();
		// The route is recomputed only when the player's segment id changes, not on every tick.
		if (player.segment != null && lastSegmentIndex != player.segment.id)
		{
			lastSegmentIndex = player.segment.id;
			if (player.segment != opponent.getSegment())
			{
				// A result of 1 means no usable route: no goal or no segment, start already at
				// goal, a goal out of reach, or a route too long. The controller then waits in
				// state 16 with the target cleared.
				if (computePath() == 1)
				{
					resetTimer();
					opponent.clear();
				}
			}
			else
			{
				showMessage();
				pathLength = 0;
			}
		}
		// Flags are cleared before updateState, so this tick only state 1, state 2 or state 8's
		// slope handling can set them.
		player.moveLeft = false;
		player.moveRight = false;
		if (opponent.type == 0)
		{
			spawnOpponent();
		}
		updateState();
		if (state == 1)
			player.moveLeft = true;
		if (state == 2)
			player.moveRight = true;
	}

	public static final String[] messages = 
	{ 
		"Атас!", 
		"Умри тварь!",
		"Я тебя порву!",
		"Сдохни"
	};


	//
	// State machine update
	//
	public final void updateState()
	{
		if (state == 16)
		{
			// The countdown runs only while player.state is 1; when it reaches 0, the state-0
			// block below runs in the same tick.
			if (player.state == 1)
			{
				timer--;
				if (timer <= 0)
				{
					state = 0;
				}
			}
		}
		if (state == 4)
		{
			if (player.state == 3)
			{
				state = 16;
				timer = getTimerDuration();
			}
			if (player.segment != opponent.getSegment() && player.state == 1)
			{
				state = 0;
			}
			if (player.state == 1 && player.speed == 0 && 
				player.speedY == 0)
			{
				state = 0;
			}
			// State 4 always returns here, so the blocks below are skipped until it changes.
			return;
		}
		if (state == 0)
		{
			if (player.segment != null)
			{
				if (player.segment != opponent.getSegment())
				{
					boolean found = false;
					// Example with next segment column 3, length 4: right end 630, middle 450. At
					// posX 700 the first check gives state 1 with threshold 630. At posX 500 the
					// middle check sets state 1, then the right-end check sets state 2, ending
					// with state 2 and threshold 450.
					threshold = (segments[path[pathIndex]].column + segments[path[pathIndex]].length) * 90;
					if (threshold < player.posX)
					{
						state = 1;
						// Within 60 of the left map edge, state 8 replaces the move.
						if (player.posX < 60)
						{
							state = 8;
						}
						found = true;
					}
					if(!found) { 
						threshold = (segments[path[pathIndex]].column + segments[path[pathIndex]].length/2) * 90;
					}
					if (threshold < player.posX && false == found)
					{
						state = 1;
						if (player.posX < 60)
						{
							state = 8;
						}
					}
					if(!found) { 
						threshold = (segments[path[pathIndex]].column + segments[path[pathIndex]].length) * 90;
					}
					if (threshold > player.posX && false == found)
					{
						state = 2;
						if (player.posX > GameThread.mapWidth * 90 - 60)
						{
							state = 8;
						}
					}
					if(!found) { 
						threshold = (segments[path[pathIndex]].column + segments[path[pathIndex]].length/2) * 90;
					}
					if (threshold > player.posX && false == found)
					{
						state = 2;
						if (player.posX > GameThread.mapWidth * 90 - 60)
						{
							state = 8;
						}
					}
				}
				else
				{
					if (opponent.type == 1)
					{
						// On the target's segment, the player moves so its centre meets opponent.x
						// + 15; when the two are equal the state is kept.
						if (opponent.x + 15 < player.posX + Player2.width / 2)
						{
							state = 1;
						}
						if (opponent.x + 15 > player.posX + Player2.width / 2)
						{
							state = 2;
						}
					}
				}
			}
		}
		if (state == 2)
		{
			// Within 20 px of the threshold, if the next segment's row*83 is below player.posY the
			// player jumps. nextState 4 is applied through state 8 once jumpPhase drops to 5 or
			// less.
			if (player.posX > threshold - 20 && player.segment != opponent.getSegment())
			{
				if (opponent.type != 1 || player.segment != opponent.getSegment())
					state = 8;
				if (opponent.type != 1 || player.segment != opponent.getSegment())
				{
					if (segments[path[pathIndex]] != null && segments[path[pathIndex]].row * 83 < player.posY)
					{
						if (player.slope < 5)
						{
							player.tryLaunch( 0);
						}
						nextState = 4;
						return;
					}
				}
			}
			if (player.posX > GameThread.mapWidth * 90 - 60)
			{
				state = 8;
			}
			// When the player is within 30 of a target on the same segment and that target is in
			// state 1, direction is chosen again from state 0.
			if (player.segment == opponent.getSegment() && Cucku.abs(opponent.x - player.posX) < 30)
			{
				if (opponent.type == 1 && opponent.targetPlayer.state == 1)
					state = 0;
			}
		}
		if (state == 1)
		{
			if (player.posX < threshold + 20 && player.segment != opponent.getSegment())
			{
				if (opponent.type != 1 || player.segment != opponent.getSegment())
					state = 8;
				if (opponent.type != 1 || player.segment != opponent.getSegment())
				{
					if (segments[path[pathIndex]] != null && segments[path[pathIndex]].row * 83 < player.posY)
					{
						if (player.slope < 5)
						{
							player.tryLaunch( 0);
						}
						nextState = 4;
						return;
					}
				}
			}
			if (player.posX < 60)
			{
				state = 8;
			}
			if (player.segment == opponent.getSegment() && Cucku.abs(opponent.x - player.posX) < 30)
			{
				if (opponent.type == 1 && opponent.targetPlayer.state == 1)
					state = 0;
			}
		}
		if (state == 8)
		{
			// While slope exceeds 5, the player keeps pressing in its facing direction (1 right, 2
			// left); these flags survive because updateControl only adds to them.
			if (player.slope > 5)
			{
				if (player.facing == 1)
					player.moveRight = true;
				if (player.facing == 2)
					player.moveLeft = true;
				return;
			}
			else
			{
				// Otherwise a pending nextState is applied, launching at once for 4, and nextState
				// is reset to 0; this is also how a plain state 8 falls back to 0.
				if (nextState != 8)
				{
					state = nextState;
					if (state == 4)
						player.tryLaunch( 0);
					nextState = 0;
				}
			}
		}
	}

	/**
	 * Breadth-first search over segment links from the player's segment to opponent.getSegment().
	 * In parents, -1 marks unseen segments, -2 the start, and any other value the segment it was
	 * reached from. Returns 2 with a route and 1 without. Example: start 0 linked to 3, 3 linked
	 * to goal 5: path becomes 5, 3, 0, pathLength 3, and pathIndex 1 points at segment 3.
	 */
	public final int computePath()
	{
		try
		{
			Segment goal = opponent.getSegment();
			if (goal == null || player.segment == null)
				return 1;
			queueSize = 0;
			queueHead = 0;
			for (int j = 0; j < 30; j++)
			{
				queue[j] = -1;
				parents[j] = -1;
			}
			int s = player.segment.id;
			parents[s] = -2;
			queue[queueSize++] = s;
			int i;
			// Ends once the goal is dequeued or the queue empties; at most 30 ids are queued.
			while (s != goal.id && queueHead < queueSize) 
			{
				s = queue[queueHead++];
				for (i = 0; i < segments[s].linkCount; i++)
				{
					if (parents[segments[s].links[i].id] == -1 && queueSize < 30)
					{
						queue[queueSize++] = segments[s].links[i].id;
						parents[segments[s].links[i].id] = s;
					}
				}
			}
			i = goal.id;
			// A start that is already the goal has parent -2 and also returns here.
			if (parents[i] < 0)
				return 1;
			pathLength = 0;
			do
			{
				path[pathLength++] = i;
				// Routes reaching 29 entries are dropped.
				if (pathLength == 29)
				{
					pathLength = 0;
					return 1;
				}
			} while ((i = parents[i]) != -2);
			pathIndex = pathLength - 2;
			return 2;
		}
		catch (Exception e) { }
		// Any exception in the search is swallowed and also reports 2.
		return 2;
	}

	/**
	 * Splits totalLength among strength, speed and endurance: one stat gets nextInt() modulo half
	 * the total, another nextInt() modulo a third, and the last the remainder, with the roles
	 * rotated by a random case. Example, total 12, case 0, nextInt values 17 and 7: quarter = 17%6
	 * = 5, mid = 7%4 = 3, threeFourths = 4.
	 */
	public final void assignRandomLengths(int totalLength)
	{
		int threeFourths, mid, quarter;
		threeFourths = mid = quarter = 0;
		int letter = 0;
		switch (letter = Cucku.nextInt() % 3)
		{
		case 0:
			quarter = Cucku.nextInt() % (int)(totalLength / 2);
			mid = Cucku.nextInt() % (int)(totalLength / 3);
			threeFourths = totalLength - quarter - mid;
			break;
		case 1:
			mid = Cucku.nextInt() % (int)(totalLength / 2);
			threeFourths = Cucku.nextInt() % (int)(totalLength / 3);
			quarter = totalLength - mid - threeFourths;
			break;
		case 2:
			threeFourths = Cucku.nextInt() % (int)(totalLength / 2);
			quarter = Cucku.nextInt() % (int)(totalLength / 3);
			mid = totalLength - quarter - threeFourths;
			break;
		}
		// When nextInt()%30 is below 3, one stat also gets nextInt()%5 added, so the sum can
		// differ from totalLength.
		if (Cucku.nextInt() % 30 < 3)
		{
			switch (letter = Cucku.nextInt() % 3)
			{
			case 0:
				quarter += Cucku.nextInt() % 5;
				break;
			case 1:
				mid += Cucku.nextInt() % 5;
				break;
			case 2:
				threeFourths += Cucku.nextInt() % 5;
				break;
			}
		}
		player.strengthLevel = quarter;
		player.speedLevel = mid;
		player.enduranceLevel = threeFourths;
		player.resetState();
	}

	public final void spawnOpponent()
	{
		// A fallen player gets no new target.
		if (player.fallen)
			return;
		opponent.clear();
		switch (Cucku.nextInt() % 1)
		{
		case 0:
			opponent.type = 1;
			// k 0 targets GameThread.player and any k of 1 or more targets enemy k-1; a fallen
			// human target is swapped for a random enemy.
			int k = Cucku.nextInt() % (1 + GameThread.enemyCount);
			if (k == 0)
			{
				opponent.targetPlayer = GameThread.player;
				if (GameThread.player.fallen)
					k = 1 + Cucku.nextInt() % GameThread.enemyCount;
			}
			if (k > 0)
			{
				opponent.targetPlayer = GameThread.enemies[k - 1].player;
				if (opponent.targetPlayer.fallen)
				{
					// A fallen enemy target triggers a fresh random choice by recursion.
					spawnOpponent();
					return;
				}
			}
			break;
		case 1:
			if (GameThread.enemyCount > 0)
			{
				opponent.type = 2;
				k = Cucku.nextInt() % GameThread.coinCount;
				opponent.targetItem = GameThread.coins[k];
			}
			else
			{
				spawnOpponent();
			}
			break;
		}
	}
	
	/**
	 * Rebuilds the 20 segments from decoMap, row by row: each horizontal run of tile 50 becomes
	 * one segment with its column, row, length and id. Example row 50, 50, 50, 0: one segment at
	 * column 0 with length 3; j is set to 3 and the loop's increment skips that non-50 tile.
	 */
	public final void initSegments(GameThread game)
	{
		int j;
		if (segments == null)
		{
			segments = new Segment[20];
		}
		for (j = 0; j < 20; j++)
		{
			segments[j] = new Segment();
		}
		segmentCount = 0;
		for (int index, i = 0; i < GameThread.mapHeight; i++)
		{
			for (j = 0; j < GameThread.mapWidth; j++)
			{
				if (GameThread.decoMap[i * GameThread.mapWidth + j] == 50)
				{
					index = j;
					int width = 0;
					while (index < GameThread.mapWidth && 
						GameThread.decoMap[i * GameThread.mapWidth + index] == 50)
					{
						index++;
						width++;
					}
					segments[segmentCount].reset();
					segments[segmentCount].column = j;
					segments[segmentCount].row = i;
					segments[segmentCount].length = width;
					segments[segmentCount].id = segmentCount;
					segmentCount++;
					j = index;
				}
			}
		}
		// Links every ordered pair of segments, a segment with itself included, for which isLinked
		// returns true.
		for (int i = 0; i < segmentCount; i++)
		{
			for (j = 0; j < segmentCount; j++)
			{
				if (segments[i].isLinked(segments[j]))
				{
					segments[i].links[segments[i].linkCount] = segments[j];
					segments[i].linkCount++;
				}
			}
		}
	}
}
