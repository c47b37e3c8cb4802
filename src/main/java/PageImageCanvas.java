/*
 * Full-screen canvas that shows an ImageFetcher's download progress and then the fetched image.
 * setProgress and setImage store state and request a repaint. paint picks one of three screens: a
 * progress bar with a KB label while showProgress is set, an error text when failed is set, or
 * else the image drawn over a "Fetching..." text. Every paint draws into a new off-screen image
 * the size of the canvas, copies it to the screen, then drops both that buffer and pageImage, so a
 * repaint without a new setImage shows only the text. Key 0 cancels the fetcher and key 5 clears
 * its paused flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PageImageCanvas extends Canvas implements CommandListener{
    
    
    
    
    
    /**
     * Used only by keyPressed to cancel or resume the fetch.
     */
    public ImageFetcher fetcher = null;
    
    public Image pageImage =null;
    /**
     * Chooses the error screen in paint; setImage clears it.
     */
    public boolean failed = false;
    public boolean showProgress = false;
    
    public int bytesRead = 0;
    /**
     * A value of -1 makes paint show only a "Fetching.." text instead of the bar.
     */
    public int totalBytes = 0;
    
    public Image buffer = null;
    public Graphics bufferGraphics = null;
    
    public int paintCount = 0;
    
    public Font font = null;
    
    
    
    public PageImageCanvas(MIDlet app,ImageFetcher fetcher_){
      
        fetcher = fetcher_;
      
        try {
            // Any exception is swallowed so construction still completes, leaving the canvas in
            // normal mode.
            setFullScreenMode(true);
        } catch (Exception e1) {
        }
    }  
     
    
    
    
    public final void commandAction(Command command, Displayable displayable) {                    
    }    
    
    public final void setProgress(int bytesRead_,int totalBytes_){
        bytesRead = bytesRead_;
        totalBytes = totalBytes_;
        showProgress = true;
        
        repaint();
    }    
    
    public final void setImage(Image pageImage_){
        // Dropping the old reference before System.gc lets the collector reclaim the previous
        // image before the new one is stored.
        pageImage = null;
        System.gc();
        pageImage = pageImage_;
        failed = false;
        // Clearing this sends the next paint to the image branch.
        showProgress = false;
        
        repaint();
    }    
    
    public final void paint(Graphics g)
    {
        
      try{
        paintCount++;
        
        if(!showProgress){
        
          if(!failed){
              
              buffer = Image.createImage(getWidth(), getHeight());      
              bufferGraphics = buffer.getGraphics();
              
              bufferGraphics.setColor(255,255,0);
          
              // The text is drawn first, so an image placed at the origin covers it, and with no
              // image only the text shows.
              bufferGraphics.drawString("Fetching...",0,0,Graphics.TOP|Graphics.LEFT);
              if(pageImage!=null){
                  bufferGraphics.drawImage(pageImage, 0,0, Graphics.TOP|Graphics.LEFT);
              }
              
              g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
              
              // The buffer is released after each copy rather than kept between paints.
              buffer = null;
              
              System.gc();
          }else{
            
            buffer = Image.createImage(getWidth(), getHeight());      
            bufferGraphics = buffer.getGraphics();
          
            bufferGraphics.setColor(255,255,0);
            bufferGraphics.drawString("Couldn't load image",0,0, Graphics.TOP|Graphics.LEFT);
          
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            buffer = null;
            
            System.gc();
          }
          
        }else{
          
          buffer = Image.createImage(getWidth(), getHeight());  
          bufferGraphics = buffer.getGraphics();
          
          bufferGraphics.setColor(0,0,0);
          // The progress screen starts from a black background.
          bufferGraphics.fillRect(0,0,getWidth(),getHeight());
          
          if(totalBytes==-1){
          
            bufferGraphics.setColor(255,255,0);
            bufferGraphics.drawString("Fetching..",0,0,Graphics.TOP|Graphics.LEFT);
          
            System.out.println("787");
          }else{
            
            try{
            
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                
                int wi = getWidth();
                
                int cellFactor = wi/5;
            
                int cellWidth = wi-cellFactor;
                // Width 240, totalBytes 10, bytesRead 5 gives cellFactor 48, cellWidth 192,
                // cellUse 96 and cellOffset 24.
                int cellUse = cellWidth*bytesRead/totalBytes;
                
                // The bar is centred by splitting the leftover fifth evenly, for example (240 -
                // 192) / 2 = 24.
                int cellOffset = wi-cellWidth;
                cellOffset/=2;
                
            
                // If totalBytes is 0 the division above throws ArithmeticException, which the
                // inner catch prints, and the black buffer is still drawn.
                int cellHeight = 10;
                int y = getHeight();
                y/=2;
                
                bufferGraphics.setColor(255,0,0);
                bufferGraphics.fillRect(cellOffset,y,cellUse,cellHeight);
                
                bufferGraphics.setColor(255,255,255);
                bufferGraphics.drawRect(cellOffset,y,cellWidth,cellHeight);
            
                // With a height of 320 the bar sits at y 160, and startY is 160 / 2 - 20 = 60.
                int centerY = y/2;
                int startY = centerY-20;
                
                bufferGraphics.setColor(255,255,0);
                bufferGraphics.setFont(font);
                // The last read adds the -1 of the stream's end, so the label adds one back.
                String label = (bytesRead+1)+"/"+totalBytes+" KB";
                int x = centerX(font,label);
            
                // The byte count label is pinned 5 pixels from the top.
                bufferGraphics.drawString(label,x,5,Graphics.TOP|Graphics.LEFT);
            
                label = "Downloading...";
                x = centerX(font,label);
                
                bufferGraphics.drawString(label,x,startY,Graphics.TOP|Graphics.LEFT);
                
                // Once the last byte is read, a black strip the font height plus 4 tall, starting
                // 2 pixels above startY, covers "Downloading..." and "Rendering..." is drawn in
                // its place.
                if(totalBytes==bytesRead+1){
                    label = "Rendering...";
                    x = centerX(font,label);
                    
                    bufferGraphics.setColor(0,0,0);
                    bufferGraphics.fillRect(0,startY-2,getWidth(),font.getHeight()+4);
                    
                    bufferGraphics.setColor(255,255,0);
                    bufferGraphics.drawString(label,x,startY,Graphics.TOP|Graphics.LEFT);
                }
                
            }catch(Exception e){
                e.printStackTrace();
            }
          }
          
          // The buffer is copied even if the inner block threw, so a partial bar still appears.
          g.drawImage(buffer,0,0, Graphics.TOP|Graphics.LEFT);
          
          buffer = null;
          
          System.gc();
            
            
        }
        
        // Every branch ends by dropping the image, so it is shown on one paint only.
        pageImage = null;
        System.gc();
      }catch(Exception e){
          e.printStackTrace();
      }
    }
    
    /**
     * Returns the left x that centres s on the canvas, for example (240 / 2) - (60 / 2) = 90; the
     * result is negative when s is wider than the canvas.
     */
    private final int centerX(Font f,String s){
        int wi = f.stringWidth(s);
        
        //find center
        int half = wi/2;
        
        int center = getWidth();
        center/=2;
        center-=half;
        
        return center;
        
    }
    
    public final void keyPressed(int keyCode){
          
          // Cancellation goes straight to the fetcher; the canvas does not change its own state
          // here.
          if(keyCode==KEY_NUM0){ //0 cancels the fetch
            fetcher.cancel();
          }else if(keyCode==KEY_NUM5){ //5 resumes
            fetcher.paused = false;
          }
    }
}
