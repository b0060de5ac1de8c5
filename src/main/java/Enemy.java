/*
 * Holds one enemy's position, its vertical bob and its animation timing. init chooses sprite
 * indices by type and asks gameScene to mark that type's level images. bob moves bobOffset up and
 * down, and draw renders an animated body plus a second image 32 pixels lower, unless a cooldown
 * is active. The static helpers draw a direction marker at a Player2's center and map an icon
 * index to a sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy
{


    public int type;


    public int x;


    public int y;


    public int direction;


    public int frameImage;


    public int bobOffset;


    public int cooldownEnd;


    public long startTime;


    public int baseFrame;






    public final void init(int type, int x, int y)
    {


	this.type = type;


	this.x = x;


	this.y = y;

	
	bobOffset = Cucku.nextInt() % 10;

	// nextInt() % 2 gives 0 or 1, which maps to a direction of 0*2-1 = -1 or 1*2-1 = +1.
	direction = (Cucku.nextInt() % 2) * 2 - 1;


	cooldownEnd = 0;


	startTime = System.currentTimeMillis(); // ms





	// A type outside 1 to 5 keeps the frame indices it already had, which are 0 on a new object.
	switch (type)
	{


	    case 1:


		baseFrame = 82;


		frameImage = 85;
		GameCanvas.gameScene.markLevelImages(1);


		break;


	    case 2:
		GameCanvas.gameScene.markLevelImages(2);
		// falls through: types 2 and 4 share their frames

	    case 4:


		baseFrame = 86;


		frameImage = 89;
		if (type == 4)
		    GameCanvas.gameScene.markLevelImages(4);

		break;


	    case 3:
		GameCanvas.gameScene.markLevelImages(3);
		// falls through: types 3 and 5 share their frames

	    case 5:


		baseFrame = 128;


		frameImage = 131;

		if (type == 5)
		    GameCanvas.gameScene.markLevelImages(5);

		break;


	}


    }


    public final void startCooldown()
    {


	// A call during a running cooldown is ignored, so the cooldown is not extended. Otherwise it
	// ends 1000 ticks from now.
	if (GameThread.tickCount < cooldownEnd) return;

	cooldownEnd = GameThread.tickCount + 1000;


    }


    public final void draw(javax.microedition.lcdui.Graphics g)
    {


	if (GameThread.tickCount < cooldownEnd) return;

	int dy = 0;


	// Cycles through the frames 0, 1 and 2, one every 125 ms; after 400 ms, 400/125 = 3 and 3 % 3
	// = 0.
	int frame = (int) ((System.currentTimeMillis() - startTime) / 125) % 3; // ms





	if (GameThread.sprites[baseFrame + frame] != null)
	    g.drawImage(GameThread.sprites[baseFrame + frame], x - GameThread.cameraX, (y + bobOffset + dy) - GameThread.cameraY, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);

	if (GameThread.sprites[frameImage] != null)
	    g.drawImage(GameThread.sprites[frameImage], x - GameThread.cameraX, (y + 32 + dy) - GameThread.cameraY, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);

    }


    public final int getScore()
    {


	// Every enemy is worth the same 20000, whatever its type.
	int score = 20000;





	return score;


    }


    public final void bob()
    {


	// The direction flips only after the bound is crossed. Rising from 9, the offset reaches 10
	// and flips; falling, it reaches -1 and flips. So bobOffset stays within -1 to 10.
	if (direction > 0)
	{


	    bobOffset += direction;


	    if (bobOffset >= 10)
	    {


		direction = -direction;


	    }


	}
	else
	{


	    bobOffset += direction;


	    if (bobOffset < 0)
	    {


		direction = -direction;


	    }


	}


    }


    public static final void drawMarker(Graphics g, Player2 player,
                                        int direction)
    {


	int frame = 95;

	// Directions 2 and 4 use frames 97 and 98, 1 and 3 use 99 and 100, and any other value uses 95
	// and 96. The pair alternates every 300 ms.
	if ((direction == 2) || (direction == 4))
	{


	    frame += 2;


	}
	else if ((direction == 1) || (direction == 3))
	{


	    frame += 4;


	}


	int dy = 0;


	frame = frame + Cucku.abs((int) ((System.currentTimeMillis() - GameThread.levelStartTime) / 300) % 2); // ms





	// Anchor 3 is HCENTER|VCENTER, so the marker is centered 10 pixels right of the player's
	// center.
	if (GameThread.sprites[frame] != null)
	    g.drawImage(GameThread.sprites[frame], (player.posX + Player2.width / 2)- GameThread.cameraX+10, (player.posY + Player2.height / 2 + dy) - GameThread.cameraY+0, 3);


    }


    public static final javax.microedition.lcdui.Image getIconImage(int type)
    {


	// Indices 0 to 2 return the first body frames of types 1, 2/4 and 3/5. Any index outside 0 to
	// 4 returns null.
	switch (type)
	{


	    case 0:


		return GameThread.sprites[82];


	    case 1:


		return GameThread.sprites[86];


	    case 2:


		return GameThread.sprites[128];


	    case 3:


		return GameThread.sprites[118];


	    case 4:


		return GameThread.sprites[121];


	}


	return null;


    }


}
