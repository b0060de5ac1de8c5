/*
 * Runs the game's MIDlet and holds the static state the rest of the game shares. The constructor
 * fills a 100-entry random table and builds the menu and credits text arrays. startApp creates the
 * single GameCanvas and shows it, while ExitToMenu and pauseApp put that canvas back into menu
 * mode and restart the music. loadImageRes decodes a packed image resource into an array the
 * caller owns, and reports progress to GameThread when it loads game images. The MIDI helpers
 * control one music player and cached effect players; playing an effect stops the music. Instance
 * is set only in startApp, and the loading and sound methods need it to open resources.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Cucku extends MIDlet
{

    /**
     * The one canvas for the whole app; it stays null until the first startApp, and startApp uses
     * that null check so setup runs only once.
     */
    public static GameCanvas Menu;


    public static Cucku Instance;
    public static Random Rnd;
    /**
     * Read position in MasRnd; nextInt advances it and wraps it back to 0.
     */
    public static int CurRnd;
    public static int MasRnd[];
    static public final long SHOW_LOGO_TIME = 6000;

    public static Image ImgFont;    



    public static String MenuMain[];
    public static String MenuMainResume[];
    public static String MenuOption[];
    public static String MenuHelp[];
    public static String MenuRecords[];
    public static String Info[];
    public static String Info1[];
    public static String Help[];



    /**
     * Anchor masks combined for drawImage and drawString calls.
     */
    public static final int LEFTTOP = Graphics.LEFT | Graphics.TOP;
    public static final int HCENTERVCENTER = Graphics.HCENTER | Graphics.VCENTER;
    public static final int RIGHTTOP = Graphics.RIGHT | Graphics.TOP;



    public static final String STR_SOUND_ON = "ЗВУК ВКЛЮЧЕН";
    public static final String STR_SOUND_OFF = "ЗВУК ВЫКЛЮЧЕН";



    public static final String StrImageFolder = "/176/";



    public static final int SCREEN_W = 176;
    public static final int SCREEN_H = 208;



    public static final int PICT_W = 176;
    public static final int PICT_H = 208;

    public static final int D = 10;



    public Cucku()
    {
	// table of precomputed non-negative random numbers, cycled by nextInt()
	Rnd = new Random();
	MasRnd = new int[100];
	for (int i = 0; i < MasRnd.length; i++)
	    MasRnd[i] = Cucku.abs(Rnd.nextInt());
	// Rnd is dropped once the table is filled, so every later random value comes from nextInt
	// cycling over these 100 entries.
	Rnd = null;


	MenuMain = new String[6];
	MenuMain[0] = "ИГРАТЬ";
	MenuMain[1] = STR_SOUND_ON;
	MenuMain[2] = "ПОМОЩЬ";
	MenuMain[3] = "РЕКОРДЫ";
	MenuMain[4] = "ОБ АВТОРАХ";
	MenuMain[5] = "ВЫХОД";



	// Copies the main menu entries one place later, behind a continue entry, so each index here is
	// one more than in MenuMain. Only the references are copied, so replacing an element of
	// MenuMain later does not change this array.
	MenuMainResume = new String[7];
	MenuMainResume[0] = "ПРОДОЛЖИТЬ";
	MenuMainResume[1] = MenuMain[0];
	MenuMainResume[2] = MenuMain[1];
	MenuMainResume[3] = MenuMain[2];
	MenuMainResume[4] = MenuMain[3];
	MenuMainResume[5] = MenuMain[4];
	MenuMainResume[6] = MenuMain[5];



	MenuRecords = new String[1];
	MenuRecords[0] = "НАЗАД";



	Info = new String[4];
	Info[0] = "Разработка:";
	Info[1] = "Pixelforge";
	Info[2] = "www.pixelforge.example";
	Info[3] = "(c) 2006";



	Info1 = new String[8];
	Info1[0] = "Главный разработчик:";
	Info1[1] = "Иванов Иван";
	Info1[2] = "";
	Info1[3] = "Геймдизайн:";
	Info1[4] = "Петров Пётр";
	Info1[5] = "";
	Info1[6] = "Графика:";
	Info1[7] = "Сидоров Сергей";
    } 



    public static void drawStringImage(Graphics g, String str, int x, int y, int dy)
    {
	// Wraps the text at the full screen width of 176 pixels and advances dy pixels per line.
	BitmapFont.drawWrapped(g, str, x, y, SCREEN_W, dy, 101);
    } 



    public void startApp()
    {
	// MIDP calls startApp again after a pause; returning here keeps the existing canvas and its
	// game state.
	if (Menu != null)
	    return;

	Instance = this;
	Menu = new GameCanvas();


	Display.getDisplay(this).setCurrent(Menu);

    } 



    public void ExitToMenu()
    {
	// Does nothing unless a game is running. It clears the running flag, opens the main menu,
	// forces a full redraw, restarts the music and repaints.
	if (GameThread.running)
	{
	    GameThread.running = false;
	    System.gc();
	    Menu.showMainMenu();
	    GameCanvas.menuActive = true;
	    GameCanvas.clearScreen = true;
	    ReplayMusic();
	    Menu.refresh();
	}
    } 



    public void pauseApp()
    {
	// Runs even when no game is running: it pauses the game, switches the canvas to menu mode and
	// restarts the music.
	System.gc();
	Menu.pauseGame();
	GameCanvas.menuActive = true;
	GameCanvas.clearScreen = true;
	ReplayMusic();
	Menu.refresh();
    } 



    public void destroyApp(boolean unconditional)
    {
    } 



    public static int abs(int i)
    {
	if (i < 0) return -i;
	return i;
    } 



    /**
     * Returns the squared length with no square root, so callers must compare it with squared
     * distances; len(3, 4) is 25.
     */
    public static int len(int x, int y)
    {
	return x * x + y * y;
    } 



    public static int nextInt()
    {
	// Once CurRnd reaches 100 it resets to 0, so the 101st call returns MasRnd[0] again and the
	// sequence repeats every 100 calls.
	if (CurRnd == MasRnd.length) CurRnd = 0;
	return MasRnd[CurRnd++];
    } 



    /**
     * True while loadImageRes runs, and reset to false on both success and failure.
     */
    public static boolean loading;

  // Resource layout: image count, then each image's byte size, then the image data in order.
  // Only images whose mask entry is set are kept; the rest are skipped and released.
  public  static void loadImageRes(Image arr[],boolean mask[],String resName,boolean isGame)
  {  
      loading = true;    


      DataInputStream in=new DataInputStream(Instance.getClass().getResourceAsStream(resName));

      try
      {
          int num = in.readInt();
          // In game mode, pendingHits gets the last index, and stateTicks below gets each index as
          // it finishes, so progress runs from 0 to num-1.
          if (isGame) GameThread.pendingHits = num-1;
          int[] sizes = new int[num];
          for (int i = 0; i < num; i++) sizes[i] = in.readInt(); 

          // Unmasked images are released before anything is decoded, so the collector can reclaim
          // them first and less memory is in use at once.
          for (int i = 0; i < num; i++) 
            if ( !mask[i] && arr[i] != null)  
              arr[i] = null;    

          System.gc();

          for (int i = 0; i < num; i++)
          {
              // The image data lie one after another, so every entry must be read or skipped in
              // order. An image that is already loaded and still masked is kept, and its bytes are
              // skipped, so a repeat call decodes only the missing ones. mask and arr must hold at
              // least num entries.
              if (mask[i])
               if (arr[i] != null)
                in.skipBytes(sizes[i]);
               else
                 arr[i] = readImage(in,sizes[i]);
              else
              {
                
                 in.skipBytes(sizes[i]);
                 arr[i] = null;
                
              }

              if (isGame)
              {
                  GameThread.stateTicks = i;
                  Menu.refresh();
              }

          } 
          in.close();

      }
      catch (Exception e)
      {
          // On any failure, the entries handled before the error stay in arr and the rest are left
          // as they were.
          loading = false;
          e.printStackTrace();
      } 

      System.gc();
      loading = false;

  } 



  /**
   * Reads exactly size bytes. An entry of 10 bytes or fewer returns null and leaves its slot
   * empty. If the read fails, the error is printed and the buffer is still decoded.
   */
  private static  Image readImage(DataInputStream in,int size)
  {
      byte[] buf = new byte[size];
      try
      {
          in.readFully(buf);
      }
      catch (Exception e)
      {
          e.printStackTrace();
      } 
      if (size > 10) 
          return Image.createImage(buf, 0, size); 
      return null;

  } 
    /**
     * The music player is created anew each time PlayMusic runs. Each effect player is created the
     * first time its sound plays and is then reused.
     */
    private static Player musicPlayer = null;
    private static Player soundBonusPlayer = null;
    private static Player soundHolePlayer = null;
    private static Player soundTrapPlayer = null;
    private static Player soundDiePlayer = null;
    private static Player soundBoomPlayer = null;
    private static Player soundWallPlayer = null;
    private static Player soundJumpPlayer = null;
    public static final int SOUND_BONUS = 1;
    public static final int SOUND_HOLE = 2;
    public static final int SOUND_TRAP = 3;
    public static final int SOUND_DIE = 4;
    public static final int SOUND_BOOM = 5;
    public static final int SOUND_WALL = 6;
    public static final int SOUND_JUMP = 7;
    public static final int SOUND_WIN_TRAIN = 8;

    public static void PlayMusic()
    {
	// With sound off, nothing plays. Exceptions are swallowed, so a missing or unplayable resource
	// just leaves the music silent.
	if (!GameCanvas.soundEnabled) return;
	try
	{
	    musicPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/x.mid"), "audio/midi");
	    if (musicPlayer.getState() != Player.STARTED)
		musicPlayer.start();
	}
	catch (Exception r)
	{
	} 

    } 



    public static void PlaySound(int id)
    {
	if (!GameCanvas.soundEnabled) return;
	try
	{
	    // Music and effects never overlap: any effect stops and closes the music player, and the
	    // music returns only when PlayMusic or ReplayMusic runs again.
	    if (musicPlayer != null)
	    {
		musicPlayer.stop();
		musicPlayer.close();
		musicPlayer = null;
	    } 
	    // The resource path comes from the id, so id 3 loads "/midi/3.mid". An id outside 1 to 8
	    // matches no case, but the music has already been stopped.
	    switch (id)
	    {


		case SOUND_HOLE:
		{
		    if (soundHolePlayer == null)
			soundHolePlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    // A cached player that is still STARTED is not restarted, so triggering the same
		    // effect again while it plays has no effect.
		    if (soundHolePlayer.getState() != Player.STARTED)
			soundHolePlayer.start();
		}
		break;
		case SOUND_BONUS:
		{
		    if (soundBonusPlayer == null)
			soundBonusPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    if (soundBonusPlayer.getState() != Player.STARTED)
			soundBonusPlayer.start();

		}
		break;

		case SOUND_TRAP:
		{
		    if (soundTrapPlayer == null)
			soundTrapPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    if (soundTrapPlayer.getState() != Player.STARTED)
			soundTrapPlayer.start();

		}
		break;
		case SOUND_DIE:
		{
		    if (soundDiePlayer == null)
			soundDiePlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    if (soundDiePlayer.getState() != Player.STARTED)
			soundDiePlayer.start();
		}
		break;
		case SOUND_BOOM:
		{
		    if (soundBoomPlayer == null)
			soundBoomPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    if (soundBoomPlayer.getState() != Player.STARTED)
			soundBoomPlayer.start();
		}
		break;
		case SOUND_WALL:
		{
		    if (soundWallPlayer == null)
			soundWallPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    if (soundWallPlayer.getState() != Player.STARTED)
			soundWallPlayer.start();
		}
		break;
		case SOUND_JUMP:
		{
		    if (soundJumpPlayer == null)
			soundJumpPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + Integer.toString(id) + ".mid"), "audio/midi");
		    if (soundJumpPlayer.getState() != Player.STARTED)
			soundJumpPlayer.start();
		}
		break;

		case SOUND_WIN_TRAIN:
		{
		    // Always makes a new player of its own, so the jump sound keeps its slot.
		    Player winPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/" + 8 + ".mid"), "audio/midi");
		    if (winPlayer.getState() != Player.STARTED)
			winPlayer.start();
		}
		break;

	    } 


	}catch (Exception r){} 

    } 



    public static void StopMusic()
    {
	try
	{
	    if (musicPlayer != null)
	    {

		musicPlayer.stop();
		// StopMusic sets the field to null after releasing the player, so PlaySound's null check
		// then sees no music.
		musicPlayer.deallocate();
		musicPlayer.close();
		musicPlayer = null;
	    } 
	}catch (Exception r){} 

    } 



    public static void ReplayMusic()
    {
	// PlayMusic checks soundEnabled, so with sound off this only stops the music.
	StopMusic();
	PlayMusic();
    } 


}
