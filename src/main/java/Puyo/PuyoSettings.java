package Puyo;

import javax.microedition.lcdui.Displayable;

public class PuyoSettings {
    // Model dimensions
    public final static int boardWidth = 6;
    public final static int boardHeight = 12;
    
    // Ball dimensions. Now we use square ball.
    public static int ballWidth = 32;
    public static int ballHeight = 32;
    
    // Canvas dimensions. 
    public static int canvasWidth;
    public static int canvasHeight;

    /**
     * Call this before using the ball sizes. Until then they keep their 32-pixel defaults.
     */
    public static void init(Displayable container){
        canvasWidth = container.getWidth();
        canvasHeight = container.getHeight();
        
        ballWidth = canvasWidth/boardWidth;
        ballHeight = canvasHeight/boardHeight;
        
        // Resize ball to make it square. 
        // Ball size == min(ballWidth, ballHeight).
        int r = Math.min(ballWidth, ballHeight);
        ballHeight = r;
        ballWidth = r;
    }
    
    // Height of board in pixel.
    public static int boardHeightInPixel(){
        return ballHeight*boardHeight;
    }
    
    public static int boardWidthInPixel(){
        return ballWidth*boardWidth;
    }
    
    // Return the floor thickness in pixel. This value could be 0.
    public static int floorThickness(){
        // For the same canvas: 320 - 26*12 = 8. It is never negative, because ballHeight is at
        // most canvasHeight/12.
        return canvasHeight - boardHeightInPixel();
    }
}
