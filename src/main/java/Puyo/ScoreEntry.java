/*
 * Holds one high-score row, the player name, score and level, either set from values or copied
 * from another entry.
 */
package Puyo;

class ScoreEntry
{
    public String playerName;    
    public int score;
    public int level;

    public void set(String sPlayerName, int nScore, int nLevel)
    {
        playerName = sPlayerName;
        score = nScore;
        level = nLevel;
    }
    
    public void set(ScoreEntry aEntry)
    {
        playerName = aEntry.playerName;
        score = aEntry.score;
        level = aEntry.level;
    }    
}
