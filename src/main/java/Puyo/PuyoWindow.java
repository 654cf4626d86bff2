/*
 * Runs a falling-ball puzzle game on a GameCanvas: a background thread loops through drawing,
 * waiting and asking PuyoLogic to move the dropping pair, and handles landing, matching, blinking,
 * removal and level-up between frames. Key presses go straight to PuyoLogic moves or to volume and
 * full-screen controls. Drawing always reads the shared PuyoLogic state and the cell sizes from
 * PuyoSettings, which the constructor and sizeChanged refresh before rescaling the ball images.
 * Init must be called before the canvas is shown, because run and keyPressed use puyoLogic without
 * a null check. Game over ends the thread and reports the score to the registered Observer.
 */
package Puyo;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class PuyoWindow
    extends GameCanvas 
    implements Runnable 
{
    boolean showGameOver = false;
    boolean paused = false;
    private boolean fullScreen = false;     
    PuyoLogic puyoLogic = null;
    public Image puyoImagesOriginal[];
    public Image puyoImages[];
    private int gameLevel = 0;
    /**
     * Milliseconds between frames, and the base for every animation pause in run; Init resets it
     * to 200 and speedUp shrinks it.
     */
    private int timeInterval = 200;
    double speedChangeRate = 1.1;
    /**
     * run keeps looping only while this field still holds its own thread, so setting it to null or
     * replacing it stops an older loop; volatile so the running thread sees the change.
     */
    private volatile Thread thread;
    private Observer observer = null;
    private PuyoConfig puyoConfig;
    private Font smallBoldFont;
    private Font smallFont;
    private Font boldFont;
    private Player player;
    private Player wavPlayer;
    /**
     * Sentinel passed to changeVolume in place of a step size; it never matches the ±20 steps, so
     * changeVolume can tell a mute request from a volume change.
     */
    private final int magicMute = 0x03e7;
    private Command pauseCommand;
    private Command resumeCommand;
        
    public PuyoWindow()
    {
        // Passing false keeps key events flowing to keyPressed instead of suppressing the game
        // keys.
        super(false);
        
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);    
        smallFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);    
        puyoImagesOriginal = new Image[4];
        try {
            puyoImagesOriginal[0] = Image.createImage("/Puyo/images/puyo_red.png");
            puyoImagesOriginal[1] = Image.createImage("/Puyo/images/puyo_green.png");
            puyoImagesOriginal[2] = Image.createImage("/Puyo/images/puyo_blue.png");
            puyoImagesOriginal[3] = Image.createImage("/Puyo/images/puyo_yellow.png");
        } 
        catch (IOException exception) 
        {
            exception.printStackTrace();
        }
        
        puyoImages = new Image[4];
        
        // Must run before the scaling loop, since the target ballWidth and ballHeight come from
        // PuyoSettings.
        PuyoSettings.init(this);
        
        for (int i = 0; i < 4; i++)
        {
            puyoImages[i] = ScaleImage.scaleImage(puyoImagesOriginal[i], PuyoSettings.ballWidth, PuyoSettings.ballHeight);
        }        
    }
        
    /**
     * Resets all per-game state, builds a new PuyoLogic and restarts the sound; call it at the
     * start of each game, before the canvas is shown.
     */
    public void Init(PuyoConfig ppuyoConfig)
    {
        puyoLogic = new PuyoLogic();
        puyoConfig = ppuyoConfig;
        
        showGameOver = false;
        paused = false;
        fullScreen = false;
        setFullScreenMode(fullScreen);
        
        timeInterval = 200;
        gameLevel = 0;
        
        // Both commands are removed first so a repeated Init does not leave Resume showing or add
        // Pause twice.
        removeCommand(getPauseCommand());
        removeCommand(getResumeCommand());
        addCommand(getPauseCommand());
                
        try 
        {
            // Releases players left over from a previous game before new ones are created.
            closeSound();          
            InputStream is = getClass().getResourceAsStream("/Puyo/sounds/Background.mid");
            player = Manager.createPlayer(is, "audio/midi");

            player.prefetch();
            player.realize();
            
            // set volume
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            vc.setLevel(puyoConfig.getSoundVolume());
            
            // loop background music forever
            player.setLoopCount(-1);            

            is = getClass().getResourceAsStream("/Puyo/sounds/laser.wav");
           
            wavPlayer = Manager.createPlayer(is,"audio/x-wav");
            // fall back to another content type
            if(wavPlayer == null)
                wavPlayer = Manager.createPlayer(is,"audio/wav");
            
            if (wavPlayer != null) {
                wavPlayer.prefetch();
                wavPlayer.realize();
                
                // set volume
                vc = (VolumeControl)wavPlayer.getControl("VolumeControl");
                vc.setLevel(puyoConfig.getSoundVolume());
                
                // played once
                wavPlayer.setLoopCount(1);
            }
            
            // Music starts only after both players are set up, so a failure above skips it.
            player.start();
        } 
        catch (Exception ex) 
        {
            // Any media failure leaves both players null; the other sound methods skip a null
            // background player.
            closeSound();
        }
    }
    
    public void speedUp()
    {
        // Integer division shortens the interval, e.g. 200 / 1.1 gives 181 ms, then 164 ms at the
        // next level.
        timeInterval = (int)(timeInterval / speedChangeRate);
    }
    
    public void speedDown()
    {
        // The opposite step, e.g. 200 * 1.1 gives 220 ms.
        timeInterval = (int)(timeInterval * speedChangeRate);
    }
    
    public void keyPressed(int keyCode)
    {
        // While paused, every key is ignored, including volume and full-screen toggling.
        if (paused)
            return;
        
        switch (getGameAction(keyCode))
        {
        case Canvas.UP:
            puyoLogic.rotateCW();
            break;
            
        case Canvas.LEFT:
            puyoLogic.moveLeft();
            break;
            
        case Canvas.RIGHT:
            puyoLogic.moveRight();
            break;
            
        case Canvas.DOWN:
            puyoLogic.rotateCCW();
            break;
            
        case Canvas.FIRE:
            puyoLogic.drop();
            break;
            
        // Keys that the device maps to a game action never reach this inner switch; it only
        // handles digits with no game action.
        default:
            // keypad keys for devices without game actions
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                changeVolume(-20);
                break;
            case Canvas.KEY_NUM2:
                puyoLogic.rotateCW();
                break;
            case Canvas.KEY_NUM3:
                changeVolume(+20);
                break;
            case Canvas.KEY_NUM4:
                puyoLogic.moveLeft();
                break;
            case Canvas.KEY_NUM5:
                puyoLogic.drop();
                break;
            case Canvas.KEY_NUM6:
                puyoLogic.moveRight();
                break;
            case Canvas.KEY_NUM7:
                changeVolume(magicMute);
                break;  
            case Canvas.KEY_NUM8:
                puyoLogic.rotateCCW();
                break;
            case Canvas.KEY_NUM9:
                // Toggling the mode changes the canvas size, which leads to sizeChanged and a
                // rescale of the ball images.
                fullScreen = !fullScreen;
                setFullScreenMode(fullScreen);
                break;
            default:
                break;
            }            
            break;
        }
    }
    
    public void sizeChanged(int width, int height)
    {
       // Recomputes the layout and rescales only when the size differs from the one PuyoSettings
       // last stored, so a repeated call with the same size costs nothing.
       if (PuyoSettings.canvasWidth != width || PuyoSettings.canvasHeight != height) // check if size really have changed
        {
            PuyoSettings.init(this);
            for (int i = 0; i < 4; i++) 
            {
                puyoImages[i] = ScaleImage.scaleImage(puyoImagesOriginal[i], PuyoSettings.ballWidth, PuyoSettings.ballHeight);
            }            
        }
    }
    
    /**
     * Redraws the whole frame into the off-screen buffer and flushes it; draw_ToBeRemoved selects
     * the visible phase of the blinking balls.
     */
    public void updateGameScreen(Graphics g, boolean draw_ToBeRemoved)
    {
        // clear back buffer
        g.setColor(0xffffff);
        g.fillRect(0, 0, PuyoSettings.canvasWidth, PuyoSettings.canvasHeight);
        
        // draw board
        g.setColor(0xff0000);
        // The red frame is one pixel wider and taller than the board, and the translate below
        // shifts the balls inside it.
        g.drawRect(0, 0, PuyoSettings.boardWidthInPixel() + 1, PuyoSettings.boardHeightInPixel() + 1);
        g.translate(1, 1);
        drawBalls(g, draw_ToBeRemoved);
        g.translate(-1, -1);                
        
        // draw floor if needed
        int floorThickness = PuyoSettings.floorThickness();
        if (floorThickness > 0)
        {
            g.setColor(0xff);
            // The floor band starts at the board's pixel height and spans the full canvas width.
            g.fillRect(0, PuyoSettings.boardHeightInPixel(), PuyoSettings.canvasWidth, floorThickness);
        }
               
        if (showGameOver)
        {
            g.setColor(0xff0000);
            g.setFont(boldFont);
            // The string starts at the board's centre minus the width of "Game", so the text sits
            // roughly centred on the board.
            g.drawString("Game Over", PuyoSettings.boardWidthInPixel() / 2 - g.getFont().stringWidth("Game") , PuyoSettings.canvasHeight / 2, Graphics.LEFT | Graphics.TOP);
        }
        
        // print score
        if (puyoLogic != null)
        {
            // set color and font
            g.setColor(0xff00ff);
            g.setFont(smallBoldFont);
            
            // to right of the game board
            int nMaxWidth = g.getFont().stringWidth("SuperGamer0");
            // The score column starts right of the board but is pushed left enough to fit names,
            // e.g. board 144 px, canvas 240 px, text 70 px gives max(146, 170) = 170.
            int nStartWidth = Math.max(PuyoSettings.boardWidthInPixel() + 2, PuyoSettings.canvasWidth - nMaxWidth);
            
            // tighter layout if canvas height is small
            int nStartHeight = PuyoSettings.canvasHeight > 200 ? 10 : 5;
            int nGap = PuyoSettings.canvasHeight > 200 ? 40 : 35;
            
            // top down
            g.drawString(LocalizationSupport.getMessage("SCORE_PLAYER") + ":", nStartWidth, nStartHeight, Graphics.LEFT | Graphics.TOP);
            g.drawString(LocalizationSupport.getMessage("SCORE_SCORE") + ":", nStartWidth, nStartHeight + nGap, Graphics.LEFT | Graphics.TOP);
            g.drawString(LocalizationSupport.getMessage("SCORE_LEVEL") + ":", nStartWidth, nStartHeight + nGap + nGap, Graphics.LEFT | Graphics.TOP);
            
            // normal font and slightly lower
            int nStartHeightValue = PuyoSettings.canvasHeight > 200 ? 26 : 21 ;
            g.setFont(smallFont);
            
            // draw name of current player
            g.drawString(puyoConfig.getCurrentPlayerName(), nStartWidth, nStartHeightValue, Graphics.LEFT | Graphics.TOP);
            // print score
            g.drawString(String.valueOf(puyoLogic.getScore()), nStartWidth, nStartHeightValue + nGap, Graphics.LEFT | Graphics.TOP);
            // print level
            g.drawString(String.valueOf(gameLevel), nStartWidth, nStartHeightValue + nGap + nGap, Graphics.LEFT | Graphics.TOP);
            
            // show sound level
            // length of box
            int volumeControlWidth = 0;
            if (player != null)
                volumeControlWidth = ((VolumeControl)player.getControl("VolumeControl")).getLevel() * 2 / 5;
            
            // top of box
            int nCurrentHeight = nStartHeight + nGap + nGap + nGap;
            
            // draw speaker
            g.fillRect(nStartWidth, nCurrentHeight + 3, 4, 5);
            // The triangle is the speaker cone, drawn over the small rectangle at the same left
            // edge.
            g.fillTriangle(nStartWidth, nCurrentHeight + 5, nStartWidth + 8, nCurrentHeight - 2, nStartWidth + 8, nCurrentHeight + 12); 
            
            // draw sound level box
            if (volumeControlWidth != 0)
                g.fillRect(nStartWidth + 13, nCurrentHeight, volumeControlWidth, 10);
            else
                // muted: cross out the speaker
                g.drawLine(nStartWidth, nCurrentHeight + 10, nStartWidth + 10, nCurrentHeight);
            
            
            g.setFont(Font.getDefaultFont());
        }
        
        // Pushes the finished frame to the display in one step, so partial drawing is never seen.
        flushGraphics();
    }
    
    private int color2ImageIndex (int color) 
    {
        // Ball colours start at 1 and map onto the image array in load order, e.g. colour 1 uses
        // index 0, the red image.
        return color - 1;
    }
    
    private void drawBalls(Graphics g, boolean draw_ToBeRemoved)
    {
        if (puyoLogic != null)
        {
            // draw balls that are not accumulated
            for (int i = 0; i < 2; i++) 
            {
                // Either slot of the dropping pair may be empty and is then skipped.
                if (puyoLogic.droppingBalls[i] != null) 
                {
                    // convert (x, y) to board index
                    int x = puyoLogic.droppingBalls[i].x;
                    int y = puyoLogic.droppingBalls[i].y;
                    // Board y counts upward from 1 at the bottom, so it is flipped, e.g. with
                    // boardHeight 12 a ball at x 1, y 1 is drawn at pixel (0, 11 * ballHeight).
                    g.drawImage(puyoImages[color2ImageIndex(puyoLogic.droppingBalls[i].color)], (x - 1) * PuyoSettings.ballWidth, (PuyoSettings.boardHeight - y) * PuyoSettings.ballHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
            
            // draw accumulated balls
            for (int x = 1; x < 7; x++)
                for (int y = 1; y < 13; y++)
                    if (puyoLogic.accumBalls[x][y] != 0) {
                        // check if it should be removed
                        if ((puyoLogic.accumBalls[x][y] & PuyoLogic.toBeRemoved) != 0) {
                            // blink
                            if (draw_ToBeRemoved) {
                                int image_index = color2ImageIndex(puyoLogic.accumBalls[x][y] & ~PuyoLogic.toBeRemoved);
                                g.drawImage(puyoImages[image_index], (x - 1) * PuyoSettings.ballWidth, (PuyoSettings.boardHeight - y) * PuyoSettings.ballHeight, Graphics.LEFT | Graphics.TOP);
                                continue;
                            } else {
                                // just white
                                g.setColor(0xffffff);
                                // In the hidden phase of the blink, the cell is painted over in
                                // the background white rather than left showing the ball.
                                g.fillRect((x - 1) * PuyoSettings.ballWidth, (PuyoSettings.boardHeight - y) * PuyoSettings.ballHeight, PuyoSettings.ballWidth, PuyoSettings.ballHeight);
                                continue;
                            }
                        }
                        
                        g.drawImage(puyoImages[color2ImageIndex(puyoLogic.accumBalls[x][y])], (x - 1) * PuyoSettings.ballWidth, (PuyoSettings.boardHeight - y) * PuyoSettings.ballHeight, Graphics.LEFT | Graphics.TOP);
                    }
        }
    }
    
    protected void hideNotify()
    {
        // Clearing the field ends the game loop at its next check, and the music stops while the
        // canvas is hidden.
        thread = null;        
        pauseSound();
    }
    
    protected void showNotify()
    {
        // Each time the canvas is shown, a fresh thread starts, and run's identity check retires
        // any earlier one.
        thread = new Thread(this);                     
        thread.start();                     
        
        // unpause sound, unless the game is paused; Resume starts it then
        try 
        {
            if(player != null && !paused)
            {
                player.start();
            }
        } 
        catch (MediaException ex) 
        {
        }
    }
    
    private void delay(int mseconds)
    {
        try 
        {
            // An interrupted sleep is ignored, so the pause may end early.
            Thread.currentThread().sleep(mseconds);
        } 
        catch (Exception e) 
        {
        }
    }
    
    public void changePauseState()
    {
        // Resuming restarts only the background music; if it fails, for example with no player,
        // the error is ignored.
        paused = !paused;
        if (paused)
            pauseSound();
        else {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Game loop: each pass draws, waits one interval and lets PuyoLogic drop the pair; a true
     * result runs the landing sequence before the next pair is created.
     */
    public void run()
    {
        Graphics myGraphics = getGraphics();
        Thread thisThread = Thread.currentThread();
        
        // loop until this thread is replaced or stopped
        while(thread == thisThread)
        {
            // MicroEmulator makes a new buffer when the canvas changes size (key 9), so the
            // Graphics is fetched again on each pass.
            myGraphics = getGraphics();
            updateGameScreen(myGraphics, true);
            delay(timeInterval);
            
            // The short-circuit keeps drop from being called at all while paused, so the pair
            // stays frozen.
            if (!paused && puyoLogic.drop() == true)
            {                
                updateGameScreen(myGraphics, true);
                // Each pass handles one round of matches reported by checkAccumBalls, so chains
                // repeat until no match is left.
                while (puyoLogic.checkAccumBalls() == true) 
                {
                    delay(timeInterval * 2);
                    
                    // sound playback may fail on some devices; ignore it
                    try {
                        if (wavPlayer != null) {
                            wavPlayer.start();
                        }
                    } catch (Exception ex) {
                    }
                    
                    updateGameScreen(myGraphics, true);
                    // Two off/on cycles of the marked balls, each phase lasting 1.5 intervals,
                    // e.g. 300 ms at 200 ms, about 1.2 s in total.
                    for (int i = 0; i < 2; i++)
                    {
                        delay(timeInterval * 3 / 2);
                        updateGameScreen(myGraphics, false);
                        delay(timeInterval * 3 / 2);
                        updateGameScreen(myGraphics, true);
                    }
                    
                    // Cells are removed only after the blink has shown them.
                    puyoLogic.removeBalls();
                                        
                    // Calls freeFalling until it returns false, with no redraw in between, so the
                    // balls appear to settle in one step.
                    while (puyoLogic.freeFalling())
                    {
                    }
                    
                    delay(timeInterval * 3 / 2);
                    updateGameScreen(myGraphics, true);                    
                }
                
                // increase game difficulty
                if (puyoLogic.getScore() / 50 > gameLevel) 
                {
                    gameLevel++;
                    speedUp();
                }
                
                // A false result from initDroppingBalls ends the game.
                if (puyoLogic.initDroppingBalls() == false) 
                {   
                    // game over                    
                    showGameOver = true;   
                    
                    //disable pause button since we already lost
                    removeCommand(getPauseCommand());
                    removeCommand(getResumeCommand());
                    
                    updateGameScreen(myGraphics, true);
                    
                    // The Game Over frame stays for 2.5 s before the observer is told; returning
                    // ends this thread, and the loop only resumes if showNotify starts a new one.
                    delay(2500);
                    notifyScoreObserver();
                    return;
                }
                
            }
            
            updateGameScreen(myGraphics, true);
            delay(timeInterval);
        }
    } // run
        
    /**
     * Stops the music and passes the final score and level to the observer; returns false when
     * none is registered.
     */
    public boolean notifyScoreObserver()
    {
        pauseSound();
        
        if(observer != null)
            return observer.notifyScore(puyoLogic.getScore(), (byte)gameLevel);
        else
            return false;
    }
    
    public void registerObserver(Observer anObserver)
    {
        observer = anObserver;
    }
    
    /**
     * Closes both players and nulls the fields, so later null checks skip sound until Init makes
     * new players.
     */
    public void closeSound() 
    {
        try {
            if (player != null) 
            {
                player.close();
                player = null;
            }
            
            if (wavPlayer != null) 
            {
                wavPlayer.close();
                wavPlayer = null;
            }
        } 
        catch (Exception ex) 
        {
        }
    }
    
    /**
     * Only the background music is stopped; the effect player is left as is.
     */
    public void pauseSound()
    {
        try 
        {
            if(player != null)
            {
                player.stop();
            }
        } 
        catch (MediaException ex) 
        {
        }
    }    
    
    /**
     * Applies a ±20 step or the mute sentinel to both players, e.g. a level of 60 with a step of
     * +20 gives 80.
     */
    private void changeVolume(int diff)
    {
        if (player != null) {
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            if (vc != null) {
                short cv	=	(short)vc.getLevel();
                if (diff == magicMute) {
                    // Mute
                    cv = 0;                
                } else if (cv == 0 && diff < 0 || cv == 100 && diff > 0) {
                    return;
                } else {
                    // Modify
                    cv += diff;
                }
                // Only the background player's level is saved to the configuration, which the next
                // Init reads back.
                puyoConfig.setSoundVolume(cv);
                vc.setLevel(cv);
            }        
            
            // The effect player gets the same adjustment worked out from its own current level.
            vc = (VolumeControl)wavPlayer.getControl("VolumeControl");
            if (vc != null) {
                short cv	=	(short)vc.getLevel();                
                if (diff == magicMute) {
                    // Mute
                    cv = 0;                
                } else if (cv == 0 && diff < 0 || cv == 100 && diff > 0) {
                    return;
                } else {
                    // Modify                    
                    cv += diff;
                }
                vc.setLevel(cv);
            }        
        }
    }
    
    /**
     * Created once on first use, so addCommand and removeCommand always work on the same instance.
     */
    public Command getPauseCommand()
    {
        if (pauseCommand == null)
            pauseCommand = new Command(LocalizationSupport.getMessage("COMMAND_PAUSE"), Command.STOP, 1);
        return pauseCommand;
    }
    
    public Command getResumeCommand()
    {
        if (resumeCommand == null)
            resumeCommand = new Command(LocalizationSupport.getMessage("COMMAND_RESUME"), Command.STOP, 1);
        return resumeCommand;
    }
}
