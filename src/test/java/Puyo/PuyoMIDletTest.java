/*
 * Drives the MIDlet inside MicroEmulator. Each test clears the record stores, starts a fresh
 * PuyoMIDlet, picks menu entries and sends commands or keys as the display would. It then waits
 * for the screen to change and checks what is shown and what PuyoIO has stored. The emulator
 * starts once per class, so static state such as the loaded messages and PuyoSettings sizes
 * carries over between tests; each test relies only on the cleared store.
 */
package Puyo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless start, with a record store in memory.
 */
public class PuyoMIDletTest
{
    @BeforeClass
    public static void startEmulator()
    {
        // Started once, before any test builds a screen or opens a record store.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Puyo.PuyoMIDlet" });
    }

    /** Every test starts as a new user: nothing stored. */
    @Before
    public void clearStore() throws Exception
    {
        // listRecordStores gives null when no store exists, hence the check. With the stores gone,
        // PuyoConfig keeps its defaults and no high score is stored.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            RecordStore.deleteRecordStore(names[i]);
    }

    private static PuyoMIDlet start()
    {
        // Calls startApp directly rather than through the platform lifecycle.
        PuyoMIDlet midlet = new PuyoMIDlet();
        midlet.startApp();
        return midlet;
    }

    /** The screen shown once it is of this type; the display changes screens on its own thread. */
    private static Displayable shown(PuyoMIDlet midlet, Class type) throws InterruptedException
    {
        // Polls every 20 ms for up to 100 tries, about two seconds, and then returns whatever is
        // current. A screen that never comes therefore shows up as a failed cast or assertion in
        // the caller.
        for (int i = 0; i < 100 && !type.isInstance(midlet.getDisplay().getCurrent()); i++)
            Thread.sleep(20);
        return midlet.getDisplay().getCurrent();
    }

    private static Displayable select(PuyoMIDlet midlet, int entry, Class type) throws InterruptedException
    {
        // Selecting the entry and sending SELECT_COMMAND to the list is how a pick from the menu
        // reaches the MIDlet. Index 0 starts a game, 1 opens settings and 2 the scores.
        midlet.getListMenu().setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.getListMenu());
        return shown(midlet, type);
    }

    /** The stored high-score rows as "name score level". */
    private static String[] storedRows() throws Exception
    {
        // Reads the record back as MAX_SCORE_ENTRIES rows of UTF name, int score and int level, in
        // the order the table is kept, highest first.
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(PuyoIO.read("HighScore")));
        String[] rows = new String[Scores.MAX_SCORE_ENTRIES];
        for (int i = 0; i < rows.length; i++)
            rows[i] = is.readUTF() + " " + is.readInt() + " " + is.readInt();
        return rows;
    }

    /** Whether the game's music is started, read from the media stand-in's player. */
    private static boolean musicStarted(PuyoWindow window) throws Exception
    {
        // Reads private fields by reflection: the window's player, then that player's started
        // flag, which Manager's SilentPlayer sets in start and clears in stop and close.
        Field field = PuyoWindow.class.getDeclaredField("player");
        field.setAccessible(true);
        Object player = field.get(window);
        field = player.getClass().getDeclaredField("started");
        field.setAccessible(true);
        return field.getBoolean(player);
    }

    @Test
    public void gameMovesPausesSetsTheVolumeAndFillsTheScreen() throws Exception
    {
        PuyoMIDlet midlet = start();
        PuyoWindow window = (PuyoWindow)select(midlet, 0, PuyoWindow.class);
        assertSame(midlet.getPuyoWindow(), window);

        // The pair starts in column 3. LEFT, sent as the key code for that game action, moves it
        // to 2, and the number key 6 moves it back.
        PuyoBall ball = window.puyoLogic.droppingBalls[0];
        window.keyPressed(window.getKeyCode(Canvas.LEFT));
        assertEquals(2, ball.x);
        window.keyPressed(Canvas.KEY_NUM6);
        assertEquals(3, ball.x);

        // After Pause, a key press and 600 ms change neither the column nor the row of the pair.
        midlet.commandAction(window.getPauseCommand(), window);
        int y = ball.y;
        window.keyPressed(Canvas.KEY_NUM4);
        Thread.sleep(600);
        assertEquals(3, ball.x);
        assertEquals(y, ball.y);
        // hidden and shown again while paused, the music stays stopped until Resume
        window.hideNotify();
        window.showNotify();
        assertFalse(musicStarted(window));
        // Resume restarts the fall and the music; within 600 ms the pair is expected to go down at
        // least one row.
        midlet.commandAction(window.getResumeCommand(), window);
        Thread.sleep(600);
        assertTrue(ball.y < y);
        assertTrue(musicStarted(window));

        // 60 less 20, muted, then 20 more
        window.keyPressed(Canvas.KEY_NUM1);
        window.keyPressed(Canvas.KEY_NUM7);
        // The volume ends at 20, the value the PuyoConfig read after exitMIDlet expects.
        window.keyPressed(Canvas.KEY_NUM3);

        int height = PuyoSettings.canvasHeight;
        // Key 9 is expected to enlarge the canvas and rescale the ball images to the new
        // PuyoSettings.ballHeight.
        window.keyPressed(Canvas.KEY_NUM9);
        Thread.sleep(600);
        assertTrue(PuyoSettings.canvasHeight > height);
        assertEquals(PuyoSettings.ballHeight, window.puyoImages[0].getHeight());
        // the frame still shows: the board's red outline at the corner
        Image frame = Image.createImage(PuyoSettings.canvasWidth, PuyoSettings.canvasHeight);
        // Paints a frame into an offscreen image of the canvas size. The mask drops the alpha
        // byte, so only the colour of the top-left pixel is compared.
        window.paint(frame.getGraphics());
        int[] corner = new int[1];
        frame.getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff0000, corner[0] & 0xffffff);

        // a score of 0 does not go in: Exit returns to the menu
        midlet.commandAction(midlet.getExitCommand(), window);
        assertSame(midlet.getListMenu(), shown(midlet, List.class));

        // exitMIDlet is expected to save the settings, which a fresh PuyoConfig then reads.
        midlet.exitMIDlet();
        PuyoConfig config = new PuyoConfig();
        config.read();
        assertEquals(20, config.getSoundVolume());
    }

    @Test
    public void highScoresAreReportedAndReset() throws Exception
    {
        PuyoMIDlet midlet = start();
        ScoreScreen screen = (ScoreScreen)select(midlet, 2, ScoreScreen.class);

        // The first score into an empty table takes row 0 under the default name, and an alert is
        // shown for it.
        assertTrue(midlet.notifyScore(30, (byte)1));
        assertTrue(shown(midlet, Alert.class) instanceof Alert);
        assertEquals("SuperGamer 30 1", storedRows()[0]);

        // Reset asks for confirmation through the MIDlet's alert. Cancel returns to the scores and
        // leaves the stored row alone, while OK sets it to the current name with score and level
        // 0.
        midlet.commandAction(screen.getResetCommand(), screen);
        assertSame(midlet.getAlert(), shown(midlet, Alert.class));
        midlet.commandAction(midlet.getCancelCommand(), midlet.getAlert());
        assertSame(screen, shown(midlet, ScoreScreen.class));
        assertEquals("SuperGamer 30 1", storedRows()[0]);

        midlet.commandAction(screen.getResetCommand(), screen);
        midlet.commandAction(midlet.getOkCommand(), midlet.getAlert());
        assertSame(screen, shown(midlet, ScoreScreen.class));
        assertEquals("SuperGamer 0 0", storedRows()[0]);

        midlet.commandAction(midlet.getBackCommand(), screen);
        assertSame(midlet.getListMenu(), shown(midlet, List.class));
    }

    @Test
    public void scoreRulesAndTheTableReadBack() throws Exception
    {
        start();
        ScoreScreen screen = new ScoreScreen();
        // A score of 0 is refused even into an empty table.
        assertFalse(screen.insertHighscore("A", 0, (byte)0));
        String[] names = { "A", "B", "C", "D", "E", "F" };
        int[] scores = { 20, 30, 20, 10, 10, 10 };
        // Equal scores keep their order of arrival, so A stays above C, and G at 15 goes between C
        // and D.
        for (int i = 0; i < names.length; i++)
            assertTrue(screen.insertHighscore(names[i], scores[i], (byte)1));
        // an equal score goes below, the last row is dropped
        assertTrue(screen.insertHighscore("G", 15, (byte)2));

        screen = new ScoreScreen();
        assertFalse(screen.insertHighscore("H", 10, (byte)1));
        assertTrue(screen.insertHighscore("I", 11, (byte)1));
        String[] rows = storedRows();
        assertEquals("B 30 1", rows[0]);
        assertEquals("A 20 1", rows[1]);
        assertEquals("C 20 1", rows[2]);
        assertEquals("G 15 2", rows[3]);
        assertEquals("I 11 1", rows[4]);
        assertEquals("D 10 1", rows[5]);
    }

    /** Fails on a message that the language lacks. */
    private static void assertTexts(Displayable screen)
    {
        // PuyoWindow is a Canvas with no title to check, so its Pause and Resume labels are
        // checked instead.
        if (screen instanceof PuyoWindow)
        {
            assertNotNull(((PuyoWindow)screen).getPauseCommand().getLabel());
            assertNotNull(((PuyoWindow)screen).getResumeCommand().getLabel());
        }
        else
            assertNotNull(screen.getTitle());
        // getMessage returns null for a key the loaded file lacks, so any null label, text or
        // choice string marks a missing message. A Spacer has no label.
        if (screen instanceof Form)
        {
            Form form = (Form)screen;
            for (int i = 0; i < form.size(); i++)
            {
                Item item = form.get(i);
                if (!(item instanceof Spacer))
                    assertNotNull(item.getLabel());
                if (item instanceof StringItem)
                    assertNotNull(((StringItem)item).getText());
                if (item instanceof ChoiceGroup)
                    for (int j = 0; j < ((ChoiceGroup)item).size(); j++)
                        assertNotNull(((ChoiceGroup)item).getString(j));
            }
        }
    }

    private static void openEveryScreen(PuyoMIDlet midlet) throws Exception
    {
        // Opens the five menu entries in turn and leaves each by its own command: Exit from the
        // game, Cancel from settings and Back from the rest. Each time, the menu is expected
        // again.
        for (int entry = 0; entry < 5; entry++)
        {
            Displayable screen = select(midlet, entry, entry == 0 ? PuyoWindow.class : entry == 2 ? ScoreScreen.class : Form.class);
            assertTexts(screen);
            if (screen instanceof ScoreScreen)
                ((ScoreScreen)screen).paint(Image.createImage(176, 208).getGraphics());
            midlet.commandAction(entry == 0 ? midlet.getExitCommand() : entry == 1 ? midlet.getCancelCommand() : midlet.getBackCommand(), screen);
            assertSame(midlet.getListMenu(), shown(midlet, List.class));
        }
        // A score of 5 at level 0 goes into the table, and its alert must have a title too.
        assertTrue(midlet.notifyScore(5, (byte)0));
        assertNotNull(((Alert)shown(midlet, Alert.class)).getTitle());
    }

    @Test
    public void settingsKeepTheNameAndLanguageAcrossARestart() throws Exception
    {
        // The first pass checks every screen in the default language.
        PuyoMIDlet midlet = start();
        openEveryScreen(midlet);
        Form settings = (Form)select(midlet, 1, Form.class);
        assertEquals("SuperGamer", midlet.getTxtPlayerName().getString());
        assertEquals(0, midlet.getChoiceLanguage().getSelectedIndex());

        midlet.getTxtPlayerName().setString("Bob");
        midlet.getChoiceLanguage().setSelectedIndex(1, true);
        midlet.commandAction(midlet.getCancelCommand(), settings);
        assertSame(midlet.getListMenu(), shown(midlet, List.class));
        // Cancel puts the saved settings back, so a score does not go in under Bob
        assertEquals("SuperGamer", midlet.getTxtPlayerName().getString());
        assertEquals(0, midlet.getChoiceLanguage().getSelectedIndex());

        select(midlet, 1, Form.class);
        midlet.getTxtPlayerName().setString("Alice");
        midlet.getChoiceLanguage().setSelectedIndex(1, true);
        // OK saves the name and language. The alert's text equals the current ALERT_LANGUAGE
        // message and begins with the second language's text, so the new messages are loaded
        // before the alert is built.
        midlet.commandAction(midlet.getOkCommand(), settings);
        Alert alert = (Alert)shown(midlet, Alert.class);
        assertEquals(LocalizationSupport.getMessage("ALERT_LANGUAGE"), alert.getString());
        assertTrue(alert.getString().startsWith("新"));
        // the system ends the MIDlet, not Exit Game
        midlet.destroyApp(true);

        // A new MIDlet reads the stored settings: the menu is in the second language, and both
        // fields show what OK saved.
        midlet = start();
        assertEquals("新游戏", midlet.getListMenu().getString(0));
        assertEquals("Alice", midlet.getTxtPlayerName().getString());
        assertEquals(1, midlet.getChoiceLanguage().getSelectedIndex());
        // Both runs scored 5. The first run's row, stored under the default name, stays above
        // Alice's equal score, so hers is row 1.
        openEveryScreen(midlet);
        assertEquals("Alice 5 0", storedRows()[1]);
        midlet.exitMIDlet();
    }

    @Test
    public void configDefaultsAndReadBack()
    {
        start();
        // Nothing is stored, so read keeps the defaults, and language 0 maps to en.
        PuyoConfig config = new PuyoConfig();
        config.read();
        assertEquals("SuperGamer", config.getCurrentPlayerName());
        assertEquals("en", config.getLanguageString());
        assertEquals(60, config.getSoundVolume());

        config.setCurrentPlayerName("Zoe");
        config.setLanguage(1);
        config.setSoundVolume(80);
        // A write followed by a read into a new instance round-trips all three fields, and
        // language 1 maps to zh.
        config.write();
        config = new PuyoConfig();
        config.read();
        assertEquals("Zoe", config.getCurrentPlayerName());
        assertEquals(1, config.getLanguage());
        assertEquals("zh", config.getLanguageString());
        assertEquals(80, config.getSoundVolume());
    }
}
