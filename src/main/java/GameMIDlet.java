/*
 * Starts the game: the constructor builds the canvas, records itself as the instance that the
 * static quit uses, and starts a thread whose loop counts frames and repaints the canvas. startApp
 * puts the canvas on screen, and destroyApp clears thread so that loop ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{

    public GameMIDlet()
    {
        canvas = new LandlordCanvas();
        instance = this;
        thread = new Thread(this);
        thread.start();
    }

    public void startApp()
    {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        thread = null;
    }

    public static void quit()
    {
        // destroyApp runs first so the frame loop stops; instance is null afterwards, so a second
        // quit throws NullPointerException.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // Repaints the canvas every frameDelay milliseconds, until destroyApp clears thread.
    public void run()
    {
        do
            try
            {
                // Every exception, including an interrupted sleep, is swallowed.
                frameCount++;
                Thread.sleep(frameDelay);
                canvas.repaint();
                System.gc();
            }
            catch(Exception exception) { }
        while(thread != null);
    }

    static short frameDelay = 100;
    LandlordCanvas canvas;
    static int frameCount = 0;
    static GameMIDlet instance;
    Thread thread;
    static Display display;
}
