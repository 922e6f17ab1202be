/**
 * Two callbacks that Browser implements: onIdle, which it leaves empty, and launch.
 */
public interface HandlerUIIFace
{
    public void onIdle();
    public void launch();
}
