/*
 * Empty canvas that tries full-screen mode when constructed and records in fullScreen whether that
 * call completed without throwing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FullScreenCanvas extends Canvas{
    
    
    public boolean fullScreen = false;
    
    public FullScreenCanvas(){
      
        try {
            setFullScreenMode(true);
            fullScreen = true;
        } catch (Exception e1) {
            fullScreen = false;
        }
    }
    
    public final void paint(Graphics g)
    {
    }
    
}
