/*
 * Runs the application as a MIDlet: startApp creates one shared AppController, and launch binds
 * Display and MIDlet into Resources and, on its first call only, initializes Resources and starts
 * a Resources instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerUIIFace
{
    private static boolean running;
    private boolean paused;
    public static AppController handler;
    
    protected void destroyApp(boolean unconditional)
    {
        running = false;
    }
    
    protected void pauseApp()
    {
        paused = true;
    }
    
    public void launch()
    {
        Resources.display = Display.getDisplay(this);
        Resources.midlet = this;
        Resources.setNumColors(Resources.display.numColors());
        // After pauseApp, launch only rebinds the display and clears the flag.
        if (paused)
        {
           paused = false;
           return;
        }
        // running is static, so a second MIDlet instance won't initialize again.
        if (running) return;
        running = true;
        Resources.initialize();
        new Resources(Resources.getStartParam(), '\0').start();
    }
    
    public final void quit()
    {
        destroyApp(false);
        notifyDestroyed();
    }
    
    public void startApp()
    {
        if (handler != null)
           return;
        handler = new AppController(this);
    }
    
    /* interface methods */
    public void onIdle()
    {
    }
}
