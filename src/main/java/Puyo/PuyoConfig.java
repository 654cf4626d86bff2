package Puyo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Player name, language and sound volume, stored under the record name "PuyoConfig".
 */
public class PuyoConfig
{
    /**
     * Indexed by the language number, which is also the index of its entry in the Settings choice.
     */
    private static final String[] languageStrings = { "en", "zh" };

    private String currentPlayerName = "SuperGamer";
    private int language = 0;
    private int soundVolume = 60;

    /**
     * With no stored record, the defaults stay.
     */
    public void read()
    {
        byte[] data = PuyoIO.read("PuyoConfig");
        if (data == null)
            return;

        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            currentPlayerName = is.readUTF();
            language = is.readInt();
            soundVolume = is.readInt();
            is.close();
        }
        catch (IOException ex)
        {
            System.out.println(ex.toString());
        }
    }

    /**
     * UTF name, int language, int volume. read must read in the same order.
     */
    public void write()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try
        {
            os.writeUTF(currentPlayerName);
            os.writeInt(language);
            os.writeInt(soundVolume);
            os.close();
        }
        catch (IOException ex)
        {
            System.out.println(ex.toString());
        }

        PuyoIO.write("PuyoConfig", baos.toByteArray());
    }

    public String getCurrentPlayerName()
    {
        return currentPlayerName;
    }

    public void setCurrentPlayerName(String name)
    {
        currentPlayerName = name;
    }

    public int getLanguage()
    {
        return language;
    }

    public void setLanguage(int nLanguage)
    {
        language = nLanguage;
    }

    /**
     * The name LocalizationSupport loads the messages of this language by.
     */
    public String getLanguageString()
    {
        return languageStrings[language];
    }

    public int getSoundVolume()
    {
        return soundVolume;
    }

    public void setSoundVolume(int volume)
    {
        soundVolume = volume;
    }
}
