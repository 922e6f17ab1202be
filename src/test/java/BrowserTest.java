/*
 * Boots the Browser MIDlet in headless MicroEmulator with the test JAD and checks that its first
 * document is the help/about.html pack entry. It then drives a pause and a resume and quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class BrowserTest
{
    /**
     * Reads Browser's private paused flag by reflection, since the test has no other view of it.
     */
    static boolean paused(MIDlet midlet) throws Exception
    {
        Field field = Browser.class.getDeclaredField("paused");
        field.setAccessible(true);
        return field.getBoolean(midlet);
    }

    @Test
    public void startsInMicroEmulatorPausesResumesAndQuits() throws Exception
    {
        // the JAD names the start document
        Headless.main(new String[] {"--usesystemclassloader", "Browser", "--propertiesjad", "src/test/resources/Browser.jad"});
        // Polls for up to 200 × 50 ms, or 10 s, until the handler is on screen and the first
        // document has loaded.
        for (int i = 0; i < 200 && !(Browser.handler != null && Browser.handler.isShown() && Resources.getInstance().isReady()); i++)
            Thread.sleep(50);
        Browser browser = (Browser)MIDletBridge.getCurrentMIDlet();
        Resources start = Resources.getInstance();
        String about = ResourcesTest.entry(InflateStream.loadResource(Resources.resolveId("help/about.html", null)));
        assertEquals(about, new String(ResourcesTest.readAll(ResourcesTest.request(start))));

        // the phone hides the MIDlet while it is paused, and shows it again on resume
        MIDletAccess access = MIDletBridge.getMIDletAccess(browser);
        access.pauseApp();
        Resources.display.setCurrent(new Form("call"));
        assertTrue(paused(browser));
        access.startApp();
        Resources.display.setCurrent(Browser.handler);
        // Resuming takes effect asynchronously, so the flag is polled and not checked once.
        for (int i = 0; i < 200 && paused(browser); i++)
            Thread.sleep(50);
        assertEquals(false, paused(browser));
        assertTrue(Browser.handler.isShown());

        browser.quit();
        // After quit the emulator holds no context for the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(browser));
    }
}
