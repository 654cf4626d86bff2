/*
 * Shows the high-score table on a plain canvas, loading the stored scores once when it is built
 * and adding a new score only when it beats the lowest stored one.
 */
package Puyo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas to display top scores.
 */
public class ScoreScreen extends Canvas 
{        
    private Scores highScores;
    private Command resetCommand;
        
    public ScoreScreen()
    {
        this.highScores = new Scores();
        this.highScores.readScores();
        setTitle(LocalizationSupport.getMessage("SCORE_TOP_GAMERS"));
    }

    public void resetScores()
    {
        highScores.resetScores();
    }
    
    public boolean insertHighscore(String name, int score, byte level)
    {
        // The check comes first because Scores.insertHighscore itself does not reject low scores.
        if(this.highScores.isScoreHighEnough(score)){
            this.highScores.insertHighscore(name, score, level);
            return true;
        }else{
            return false;
        }
    }
            
    protected void paint(Graphics g)
    {
        // The whole canvas is filled with the background colour, then the table is drawn in black
        // on top.
        g.setColor(0x505094);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0);
        this.highScores.draw(g, getWidth());
    }

    /**
     * Created once on first use, so the same Command instance is returned on every call.
     */
    public Command getResetCommand()
    {
        if (resetCommand == null)
            resetCommand = new Command(LocalizationSupport.getMessage("COMMAND_RESET"), Command.OK, 1);
        return resetCommand;
    }
}
