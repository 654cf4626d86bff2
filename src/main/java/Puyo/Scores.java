/*
 * Keeps a fixed table of six score entries ordered from highest to lowest, draws it as three
 * columns and saves it to a record named "HighScore" after each change. Each entry is written and
 * read back as a UTF name followed by two ints, in table order. When nothing is stored yet, the
 * table keeps its default rows with name "SuperGamer" and zeros.
 */
package Puyo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Scores
{
    static final int MAX_SCORE_ENTRIES = 6;

    private ScoreEntry[] scoreEntries;
    private Font smallBoldItalicFont;
    private Font smallFont;
        
    public Scores()
    {
        // Every slot always holds an entry, so drawing and saving never meet a null.
        scoreEntries = new ScoreEntry[MAX_SCORE_ENTRIES];
        
        for (int i = 0; i < MAX_SCORE_ENTRIES; i++)
        {
            scoreEntries[i] = new ScoreEntry();
            scoreEntries[i].set("SuperGamer", 0, 0);
        }
        
        smallBoldItalicFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD|Font.STYLE_ITALIC, Font.SIZE_SMALL);
        smallFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Draws the column headers at x 3, half the width and three quarters of the width; rows start
     * at y 25, one font height plus one pixel apart.
     */
    public void draw(Graphics g, int screenWidth)
    {
        g.setFont(smallBoldItalicFont);
        g.drawString(LocalizationSupport.getMessage("SCORE_PLAYER"), 3, 3, Graphics.LEFT | Graphics.TOP);
        g.drawString(LocalizationSupport.getMessage("SCORE_SCORE"), screenWidth / 2, 3, Graphics.LEFT | Graphics.TOP);
        g.drawString(LocalizationSupport.getMessage("SCORE_LEVEL"), screenWidth * 3 / 4, 3, Graphics.LEFT | Graphics.TOP);

        int nFontHeight = smallFont.getHeight() + 1;
        g.setFont(smallFont);
        for (int i = 0; i < MAX_SCORE_ENTRIES; i++)
        {
            g.drawString(scoreEntries[i].playerName, 3, i * nFontHeight + 25, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + scoreEntries[i].score, screenWidth / 2, i * nFontHeight + 25, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + scoreEntries[i].level, screenWidth * 3 / 4, i * nFontHeight + 25, Graphics.LEFT | Graphics.TOP);
        }

        g.setFont(Font.getDefaultFont());
    }

    public boolean isScoreHighEnough(int score)
    {
        // compare with the lowest entry
        if(scoreEntries[MAX_SCORE_ENTRIES -1].score < score)
        {
            return true;
        }
        
        return false;
    }
    
    public void resetScores()
    {
        for (int i = 0; i < MAX_SCORE_ENTRIES; i++) {
            scoreEntries[i].set("SuperGamer", 0, 0);
        }
        
        // The reset is saved at once, so defaults replace the stored table.
        writeScores();
    }
    
    public void insertHighscore(String name, int score, byte level)
    {
        // entries are kept from high to low
        int insertHere=0;
        
        //find the place to enter score
        for(int i = 0; i < MAX_SCORE_ENTRIES; i++){
            // The new score goes above the first lower entry, so it ranks below any equal score
            // already in the table.
            if(score > scoreEntries[i].score) {
                insertHere = i;
                break;
            }
        }
        
        // Entries from the insert point down move one row lower, and the last one drops off, e.g.
        // [90,70,50,0,0,0] with 60 gives insertHere 2 and [90,70,60,50,0,0].
        for(int i = MAX_SCORE_ENTRIES -1; i > insertHere; i--){
            scoreEntries[i].set(scoreEntries[i-1]);
        }
        
        // insert the score.
        scoreEntries[insertHere].set(name, score, level);
                
        writeScores();        
    }

    public void writeScores()
    {
        PuyoIO.write("HighScore", scoresToByteArray());        
    }

    public void readScores()
    {        
        // When no record exists, the defaults from the constructor stay in place.
        byte[] data = PuyoIO.read("HighScore");   
        
        if(data != null)
            byteArrayToScores(data);
    }
    
    private byte[] scoresToByteArray()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try
        {
            for(int i = 0; i < MAX_SCORE_ENTRIES; i++)
            {
                os.writeUTF(scoreEntries[i].playerName);
                os.writeInt(scoreEntries[i].score);
                // The level is written as a full int, so reading must use readInt in the same
                // order.
                os.writeInt(scoreEntries[i].level);
            }

            os.close();
        }
        catch(IOException ex)
        {
            System.out.println(ex.toString());
        }

        return baos.toByteArray();
    }

    private void byteArrayToScores(byte[] data)
    {
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

        try
        {
            // If the data ends early, the entries read so far are replaced and the rest keep their
            // previous values; the exception is only printed.
            for(int i = 0; i < MAX_SCORE_ENTRIES; i++)
            {
                scoreEntries[i].playerName = is.readUTF();
                scoreEntries[i].score = is.readInt();
                scoreEntries[i].level = is.readInt();
            }

            is.close();
        }
        catch(IOException ex)
        {
            System.out.println(ex.toString());
        }
    }
}
