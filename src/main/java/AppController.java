import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* The MIDlet's UI controller: launches the handler, shows itself and reports when it is idle */
public class AppController extends Canvas implements Runnable
{
    private HandlerUIIFace handler;
    
    public AppController(HandlerUIIFace handler)
    {
        this.handler = handler;
        handler.launch();
        Resources.display.setCurrent(this);
    }
    
    /**
     * Relaunches the handler every time the canvas is shown again.
     */
    protected void showNotify()
    {
        handler.launch();
    }
    
    protected void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Queues run() after this paint, so the handler gets onIdle once the screen has been
        // drawn.
        Resources.display.callSerially(this);
    }
    
    public void run()
    {
        handler.onIdle();
    }
}
