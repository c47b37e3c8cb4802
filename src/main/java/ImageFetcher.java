/*
 * Downloads an image over HTTP on its own thread, fits it to the current screen and shows it on a
 * PageImageCanvas, repeating until stopped. On each pass, run calls fetchImage, which gets the
 * bytes from downloadImage, decodes them and scales them into image. run then hands the result to
 * the canvas or, if image is null, shows an error form and stops. Between passes it either waits
 * for another thread to clear paused or sleeps delaySeconds. cancel, reached through the Cancel
 * command, returns to the owner's result list and clears running, which ends the loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageFetcher extends Thread implements CommandListener {
    public SearchWorker owner = null;
    public String imageUrl = null;
    public int delaySeconds = 0;
    public int selectedIndex = 0;
    /**
     * Cleared by cancel or by run itself after a failed fetch; volatile so the fetch thread sees a
     * change made on the UI thread.
     */
    public volatile boolean running = true;
    public PageImageCanvas canvas = null;
    public Command cancelCommand = null;
    /**
     * Starts true; in the wait-for-refresh mode, run sets it true after each fetch and then waits
     * for another thread to set it false.
     */
    public volatile boolean paused = true;
    /**
     * Counts calls to fetchImage; downloadImage shows progress only while this is 1.
     */
    public int attempts = 0;
    public ByteArrayOutputStream buffer = null;
    public Image image = null;
    public Graphics graphics = null;
    public byte[] imageData = null;
    public Image scaledImage = null;

    public ImageFetcher(SearchWorker _owner, String _imageUrl, int _delaySeconds, int lastSelectedIndex) {
        owner = _owner;
        imageUrl = _imageUrl;
        delaySeconds = _delaySeconds;
        selectedIndex = lastSelectedIndex;
        cancelCommand = new Command("Cancel", Command.SCREEN, 0);
        canvas = new PageImageCanvas(_owner.app, this);
        // The canvas is made current before the thread starts, so progress can be drawn during the
        // first download.
        Display.getDisplay(_owner.app).setCurrent(canvas);
    }

    /**
     * Fetches and shows the image repeatedly until stopped.
     */
    public final void run() {
        while (running) {


            try {
                fetchImage();
            } catch (Exception ee) {
            }

            // fetchImage clears image before decoding, so a failed download or decode on any pass
            // leaves it null, even after earlier passes succeeded.
            if (image == null) {
                canvas = null;
                running = false;

                owner.collectGarbage();
                System.gc();
                Form notFoundDisplay = new Form("Error");
                notFoundDisplay.append(
                        "There was an error when trying to fetch the image. "
                        + "Either the camera is down or the image encoding is not supported.");
                // This object listens to the error form, so its Cancel command reaches
                // commandAction and then cancel.
                notFoundDisplay.setCommandListener(this);
                notFoundDisplay.addCommand(cancelCommand);
                Display.getDisplay(owner.app).setCurrent(notFoundDisplay);
            } else {

                canvas.setImage(image);
            }
            System.gc();
            // Index 1 of the owner's refreshChoice makes the next fetch wait for paused to be
            // cleared; any other index sleeps delaySeconds. After a failure, running is already
            // false, so the wait loop is skipped.
            if (owner.app.refreshChoice.getSelectedIndex() == 1) {
                if (!paused) {
                    paused = true;

                }
                // Blocks until another thread sets paused to false, or running is cleared.
                while (paused && running) // if paused, then sleep a little
                {
                    try {
                        Thread.currentThread().sleep(50);
                    } catch (Exception ee) {
                    }
                }

            } else {
                System.out.println("Waiting " + delaySeconds * 1000);
                try {
                    // With delaySeconds 5 this sleeps 5000 ms; with 0, the next fetch starts at
                    // once.
                    Thread.currentThread().sleep(delaySeconds * 1000);
                } catch (Exception e) {
                }
            }
        }
    }

    /*
     * Nearest-neighbour scaling: the source is drawn once per target pixel,
     * offset so that the wanted source pixel falls into a 1x1 clip.
     */
    private Image scaleImage(Image orig, int width, int height) {
        int origWidth = orig.getWidth(), origHeight = orig.getHeight();

        if (height == -1) {
            // For a 320x240 source and width 160, height becomes 160 * 240 / 320 = 120. fetchImage
            // always passes the screen height, so there the image is stretched to the screen's
            // shape.
            height = width * origHeight / origWidth; // keep the original aspect ratio
        }

        // The result is a mutable image built with width * height drawImage calls, one per target
        // pixel.
        scaledImage = Image.createImage(width, height);
        graphics = scaledImage.getGraphics();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                graphics.setClip(x, y, 1, 1);

                // Target column x takes source column x * origWidth / width. Drawing at x - newX
                // puts that column under the clip; with origWidth 320 and width 160, x = 10 gives
                // newX = 20, drawn at -10.
                int newX = x * origWidth / width;
                // Rows follow the same rule: with origHeight 240 and height 120, y = 5 reads
                // source row 10.
                int newY = y * origHeight / height;
                graphics.drawImage(orig, x - newX, y - newY, Graphics.TOP | Graphics.LEFT);
            }
        }
        return scaledImage;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            cancel();

        }
    }

    /**
     * Downloads the image and scales it to the screen, rotating landscape
     * images on a portrait screen.
     */
    private void fetchImage() throws IOException {
        // Incremented before the download, so the first pass runs with attempts equal to 1.
        attempts++;
        System.gc();
        try {
            imageData = downloadImage(imageUrl);
            System.out.println("got img");
            // Dropping the previous image before decoding lets its memory be reclaimed before the
            // new image is allocated.
            image = null;
            System.gc();


            // An undecodable format throws here, and the catch below leaves image null, which run
            // turns into the error form.
            image = Image.createImage(imageData, 0, imageData.length);


            System.out.println("made img");
            buffer = null;
            imageData = null;
            System.gc();
            // The size of whichever Displayable is current is used as the target size.
            int screenWidth = Display.getDisplay(owner.app).getCurrent().getWidth();
            int screenHeight = Display.getDisplay(owner.app).getCurrent().getHeight();


            int imageW = image.getWidth();
            int imageH = image.getHeight();
            System.out.println(screenWidth + "," + screenHeight + " " + imageW + "," + imageH);
            // A landscape image on a portrait screen is turned a quarter turn before scaling. On a
            // 176x208 screen, a 320x240 image becomes 240x320 and is then scaled to 176x208.
            if (screenWidth < screenHeight) // if the height of the screen is greater than the width
            {
                if (imageW > imageH) // if the width of the image is greater than the height
                {
                    System.out.println("Spinning..");
                    // TRANS_ROT90 swaps the width and height of the region it copies.
                    Image rotated = Image.createImage(image, 0, 0, imageW, imageH, Sprite.TRANS_ROT90);


                    image = scaleImage(rotated, screenWidth, screenHeight);
                    System.out.println("spin");
                } else {
                    image = scaleImage(image, screenWidth, screenHeight);
                    System.out.println(" no spin");
                }
            } else {
                image = scaleImage(image, screenWidth, screenHeight);
                System.out.println(" no spin");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the whole response body, or null when imgName is null, the connection cannot be
     * opened, or reading fails.
     */
    private byte[] downloadImage(String imgName) {
        if (imgName == null) {
            return null;
        }
        HttpConnection conn = null;
        InputStream inStream = null;
        int bytesReadTotal = 0, bytesRead = 0, imageLength = 0;
        byte[] buff = null;
        try {
            conn = (HttpConnection) Connector.open(imgName);
            inStream = conn.openInputStream();
        } catch (IOException e) {
            System.err.println("Can't get stream: imgName=" + imgName + " :" + e);
            return null;
        }
        // getLength gives the content length, or -1 when the server does not send one; it is
        // passed to the canvas as the progress total.
        imageLength = (int) conn.getLength();
        System.out.println("getting img");
        buff = new byte[1024];
        buffer = new ByteArrayOutputStream(1024);
        bytesRead = 0;
        bytesReadTotal = 0;
        try {
            while (true) {
                // The progress call comes before the end-of-stream check, so the canvas also gets
                // a call when the stream ends.
                bytesRead = inStream.read(buff);
                // display progress on first retrieval attempt only
                bytesReadTotal += bytesRead;
                if (attempts == 1) {
                    canvas.setProgress(bytesReadTotal, imageLength);
                }
                if (bytesRead == -1) {
                    break;
                }
                buffer.write(buff, 0, bytesRead); // append buffer onto end of image
            }
        } catch (IOException e) {
            System.err.println("Can't get image data: imgName=" + imgName + " :" + e);
            try {
                inStream.close();
                conn.close();
            } catch (Exception ee) {
            }
            return null;
        }
        System.out.println("getting img 2");
        // close stuff
        try {
            conn.close();
        } catch (Exception ee) {
        }
        try {
            inStream.close();
        } catch (Exception ee) {
        }
        try {
            buffer.close();
        } catch (Exception ee) {
        }
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
        // returns every byte written.
        return buffer.toByteArray();
    }

    /**
     * Cleans up and exits
     */
    public final void cancel() {

        // The list is shown again with the entry that was selected when this fetcher was created.
        Display.getDisplay(owner.app).setCurrent(owner.app.resultList);
        owner.app.resultList.setSelectedIndex(selectedIndex, true);
        canvas = null;
        // Ends run's loop on its next check, including the paused wait.
        running = false;
        owner.collectGarbage();
        System.gc();
    }
}
