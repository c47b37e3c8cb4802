/*
 * Spins a loop that draws a random number and increments the shared counter until another thread
 * clears running.
 */
import java.util.Random;

public final class BusyCounterThread extends Thread{
    
    public volatile boolean running = true;
    public volatile long counter = 0;
    
    public final void run(){

        Random gen = new Random();
        while(running){
            
            gen.nextInt();
            
            counter++;
      
        }
    }

    
}
