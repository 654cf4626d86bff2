/*
 * Runs the game's MIDP screens and routes their commands: a menu list, the game canvas, a score
 * table, settings, help and about forms, and a reset confirmation alert. startApp calls initialize
 * once to load the saved config and language, then shows the menu. Later screens are built lazily
 * by getters that cache them in fields and register this object as their listener. commandAction
 * first checks which screen sent the command and then which command it was, because the same OK,
 * Cancel and Back objects are attached to several screens. Settings live in a PuyoConfig and are
 * written back on exit and on destroy, and new high scores arrive through notifyScore.
 */
package Puyo;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * PuyoMIDlet is the main class for PuyoPuyo.
 */
public class PuyoMIDlet extends MIDlet implements CommandListener, Observer {

	/**
	 * Set by pauseApp, so the next startApp resumes instead of running initialize a second time.
	 */
	private boolean midletPaused = false;

    // Main controller
    private PuyoWindow puyoWindow;
    private ScoreScreen scoreScreen;
    private PuyoConfig puyoConfig;

    /**
     * Built again on each language change, so its text comes from the newly selected language.
     */
    private Alert alertLanguage;

    // Commands
    private Command backCommand;
    private Command cancelCommand;
    private Command exitCommand;
    private Command okCommand;

    // Alert
    private Alert alert;

    // Menu
    private List listMenu;

    // About
    private Form formAbout;
    private StringItem stringItemHaveFun;
    private StringItem stringItemWebpage;
    private StringItem stringItemAuthor;
    private StringItem stringItemVersion;
    private Spacer spacer40;

    // Help
    private Form formHelp;
    private StringItem strItemHelp;

    // Settings
    private Form formSettings;
    private Spacer spacer;
    private TextField txtPlayerName;
    private ChoiceGroup choiceLanguage;


    /**
     * Runs once, on the first startApp, and must come before startMIDlet because the menu and the
     * About form read items and messages prepared here.
     */
    private void initialize(){
        puyoConfig = new PuyoConfig();
        puyoConfig.read();

	// Must precede every getter below, since each label is fetched from the message table when its
	// item is first built and never refreshed afterwards.
	LocalizationSupport.initLocalizationSupport(puyoConfig.getLanguageString());

	// Creates the name field and fills it with the saved name; notifyScore stores high scores
	// under whatever this field holds.
	getTxtPlayerName().setString(puyoConfig.getCurrentPlayerName());

	// The stored language is an index into the choice list, so it must follow the append order in
	// getChoiceLanguage, with 0 for English and 1 for Chinese.
	getChoiceLanguage().setSelectedIndex(puyoConfig.getLanguage(), true);

	// Initialize strings
	stringItemHaveFun =
	    new StringItem("", LocalizationSupport.getMessage("ABOUT_HAVE_FUN"),
			   StringItem.PLAIN);
	stringItemHaveFun.setLayout(Item.LAYOUT_DEFAULT);

	stringItemWebpage =
	    new StringItem(LocalizationSupport.getMessage("ABOUT_PROJECT_WEBPAGE"),
			   "http://puyo-mobile.example/puyopuyo",
			   StringItem.HYPERLINK);

	stringItemAuthor =
	    new StringItem(LocalizationSupport.getMessage("ABOUT_AUTHOR"),
			   LocalizationSupport.getMessage("ABOUT_AUTHOR_NAME"));

	stringItemVersion =
	    new StringItem(LocalizationSupport.getMessage("ABOUT_VERSION"),
			   "Puyo Mobile 0.4", StringItem.PLAIN);

	spacer40 = new Spacer(16, 40);

        // Built now rather than on first view, because notifyScore uses the scoreScreen field
        // directly and would find it null otherwise.
        getScoreScreen();
    }

    public void startMIDlet() {
        switchDisplayable(null, getListMenu());
    }

    public void resumeMIDlet() {
    }

    /**
     * With an alert, Display shows the alert first and moves to nextDisplayable once it is
     * dismissed; without one, it switches straight away.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // OK and Cancel serve both this alert and the settings form, so the screen has to be
        // matched first and the command second.
        if (displayable == alert) {
            if (command == cancelCommand) {
		switchDisplayable(null, getScoreScreen());
            } else if (command == okCommand) {
                ((ScoreScreen)getScoreScreen()).resetScores();
		switchDisplayable(null, getScoreScreen());
	    }
        } else if (displayable == formAbout) {
            if (command == backCommand) {
                switchDisplayable(null, getListMenu());
            }
        } else if (displayable == formHelp) {
            if (command == backCommand) {
                switchDisplayable(null, getListMenu());
            }

        } else if (displayable == formSettings) {
            if (command == cancelCommand) {
                // Cancel drops the edits, so the fields show the saved settings again.
                txtPlayerName.setString(puyoConfig.getCurrentPlayerName());
                getChoiceLanguage().setSelectedIndex(puyoConfig.getLanguage(), true);
                switchDisplayable(null, getListMenu());
            } else if (command == okCommand) {
		puyoConfig.setCurrentPlayerName(txtPlayerName.getString());

		// A changed language reloads the messages, but cached screens such as the menu and the
		// forms keep the labels they were built with; only objects created after this point use
		// the new language.
		if (puyoConfig.getLanguage() !=
		    getChoiceLanguage().getSelectedIndex()){
		    puyoConfig.setLanguage(getChoiceLanguage().getSelectedIndex());

		    LocalizationSupport.initLocalizationSupport(puyoConfig.getLanguageString());

		    alertLanguage =
			new Alert("", LocalizationSupport.getMessage("ALERT_LANGUAGE"),
				  null, AlertType.INFO);

		    alertLanguage.setTimeout(Alert.FOREVER);

		    switchDisplayable(alertLanguage, getListMenu());
		} else {
		    switchDisplayable(null, getListMenu());
		}
            }
        } else if (displayable == listMenu) {
            if (command == List.SELECT_COMMAND) {
                listMenuAction();
            }
        } else if(displayable == puyoWindow){
	    if(command == exitCommand){
		// The menu is shown only when no score was inserted. Otherwise the current screen is left
		// as it was set elsewhere, for example by notifyScore.
		boolean bIsScoreInserted = puyoWindow.notifyScoreObserver();
		if( bIsScoreInserted == false ){
		    getDisplay().setCurrent(getListMenu());
		}
	    }else if(command == puyoWindow.getPauseCommand()){
		// Only one of pause and resume is attached at any time, so the state toggle and the
		// command swap must happen together to keep the soft key matching the state.
		puyoWindow.changePauseState();

		// switch to resume command
		puyoWindow.removeCommand(puyoWindow.getPauseCommand());
		puyoWindow.addCommand(puyoWindow.getResumeCommand());

	    }else if(command == puyoWindow.getResumeCommand()){
		puyoWindow.changePauseState();

		// switch to pause command
		puyoWindow.removeCommand(puyoWindow.getResumeCommand());
		puyoWindow.addCommand(puyoWindow.getPauseCommand());
	    }

	} else if(displayable == scoreScreen){
	    if(command == backCommand){
		getDisplay().setCurrent(getListMenu());
	    }else if(command == scoreScreen.getResetCommand()){
		// The reset runs only after the user confirms in the alert, which is handled at the top of
		// this method.
		switchDisplayable(getAlert(), getScoreScreen());
	    }
	}
    }

    public List getListMenu() {
        if (listMenu == null) {
        // Built once, so the item labels stay in the language that was active when the menu was
        // first shown.
        listMenu = new List("Puyo Puyo", javax.microedition.lcdui.Choice.IMPLICIT);
	listMenu.append(LocalizationSupport.getMessage("MAIN_MENU_NEW_GAME"), null);
	listMenu.append(LocalizationSupport.getMessage("MAIN_MENU_SETTINGS"), null);
	listMenu.append(LocalizationSupport.getMessage("MAIN_MENU_SHOW_HIGH_SCORES"), null);
	listMenu.append(LocalizationSupport.getMessage("MAIN_MENU_HELP"), null);
	listMenu.append(LocalizationSupport.getMessage("MAIN_MENU_ABOUT"), null);
	listMenu.append(LocalizationSupport.getMessage("MAIN_MENU_EXIT_GAME"), null);
	listMenu.setCommandListener(this);
	// Clears any selection, so the list opens with nothing picked.
	listMenu.setSelectedFlags(new boolean[] { false, false, false, false, false, false });
        }
        return listMenu;
    }

    public void listMenuAction(){
        // The cases follow the append order in getListMenu; a new menu entry needs both lists
        // changed together.
        switch (getListMenu().getSelectedIndex()) {
        case 0:
	    ((PuyoWindow)getPuyoWindow()).Init(puyoConfig);
            switchDisplayable(null, puyoWindow);
            break;
        case 1:
            switchDisplayable(null, getFormSettings());
            break;
        case 2:
            switchDisplayable(null, getScoreScreen());
            break;
        case 3:
            switchDisplayable(null, getFormHelp());
	    break;
	case 4:
            switchDisplayable(null, getFormAbout());
	    break;
	case 5:
            exitMIDlet();
	    break;
        default:
            break;
        }
    }

    public Form getFormSettings() {
        if (formSettings == null) {
	    formSettings = new Form(LocalizationSupport.getMessage("SETTINGS_TITLE"),
				    new Item[] { getSpacer(), getTxtPlayerName(), getChoiceLanguage() });
            formSettings.addCommand(getCancelCommand());
            formSettings.addCommand(getOkCommand());
            formSettings.setCommandListener(this);
        }
        return formSettings;
    }

    public Spacer getSpacer() {
        if (spacer == null) {
            // A very wide, one pixel high spacer placed ahead of the name field.
            spacer = new Spacer(1000, 1);
        }
        return spacer;
    }

    public TextField getTxtPlayerName() {
        if (txtPlayerName == null) {
	    // Names are limited to 12 characters.
	    txtPlayerName = new TextField(LocalizationSupport.getMessage("SETTINGS_NEW_NAME"),
					  null, 12, TextField.ANY);
	}
        return txtPlayerName;
    }

    public Form getFormHelp() {
        if (formHelp == null) {
            formHelp = new Form(LocalizationSupport.getMessage("MAIN_MENU_HELP"),
				new Item[]{getStrItemHelp()});
            formHelp.addCommand(getBackCommand());
            formHelp.setCommandListener(this);
        }
        return formHelp;
    }

    public StringItem getStrItemHelp() {
        if (strItemHelp == null) {
            strItemHelp = new StringItem("", LocalizationSupport.getMessage("HELP"));
	}
        return strItemHelp;
    }

    public Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command(LocalizationSupport.getMessage("COMMAND_CANCEL"),
					Command.CANCEL, 1);
        }
        return cancelCommand;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command(LocalizationSupport.getMessage("COMMAND_OK"),
				    Command.OK, 1);
        }
        return okCommand;
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command(LocalizationSupport.getMessage("COMMAND_BACK"),
				      Command.BACK, 1);
        }
        return backCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command(LocalizationSupport.getMessage("COMMAND_EXIT"),
				      Command.EXIT, 1);
        }
        return exitCommand;
    }

    public Alert getAlert() {
        if (alert == null) {
            // The timeout is FOREVER, so the alert stays until the user picks OK or Cancel.
            alert = new Alert(" !!! ", "Are you sure to reset the high scores?", null, null);
            alert.addCommand(getOkCommand());
            alert.addCommand(getCancelCommand());
            alert.setCommandListener(this);
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    public Form getFormAbout() {
        if (formAbout == null) {
            // The string items and spacer40 are created in initialize, so this form is valid only
            // after startApp has run it.
            formAbout = new Form(LocalizationSupport.getMessage("MAIN_MENU_ABOUT"),
				 new Item[] { stringItemVersion, stringItemAuthor,
					      stringItemWebpage, spacer40,
					      stringItemHaveFun});
            formAbout.addCommand(getBackCommand());
            formAbout.setCommandListener(this);
        }
        return formAbout;
    }

    public ChoiceGroup getChoiceLanguage() {
        if (choiceLanguage == null) {
            choiceLanguage =
		new ChoiceGroup(LocalizationSupport.getMessage("SETTINGS_LANGUAGE"),
				javax.microedition.lcdui.Choice.EXCLUSIVE);
	    choiceLanguage.append(LocalizationSupport.getMessage("SETTINGS_ENGLISH"), null);
	    choiceLanguage.append(LocalizationSupport.getMessage("SETTINGS_CHINESE"), null);
	    choiceLanguage.setSelectedFlags(new boolean[] { false, false });
            // The default font. MIDP reads a null font the same way, but MicroEmulator throws on it.
            choiceLanguage.setFont(0, Font.getDefaultFont());
            choiceLanguage.setFont(1, Font.getDefaultFont());
        }
        return choiceLanguage;
    }

    public Canvas getPuyoWindow() {
        if (puyoWindow == null) {
            puyoWindow = new PuyoWindow();
	    // The game starts with the pause command attached; commandAction swaps it with resume on
	    // each toggle.
	    puyoWindow.addCommand(puyoWindow.getPauseCommand());
	    puyoWindow.addCommand(getExitCommand());
            puyoWindow.setCommandListener(this);
	    // Registers this object for high-score callbacks, which arrive through notifyScore.
	    puyoWindow.registerObserver(this); // Register the observer for high scores
        }

        return puyoWindow;
    }

    public Canvas getScoreScreen(){
	if(scoreScreen == null){
	    scoreScreen = new ScoreScreen();
	    scoreScreen.addCommand(getBackCommand());
	    scoreScreen.addCommand(scoreScreen.getResetCommand());
	    scoreScreen.setCommandListener(this);
	}

	return scoreScreen;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        // Saves the settings, including a player name or language accepted in the settings form.
        puyoConfig.write();

	// This method causes this MIDlet to enter the Destroyed state.
	switchDisplayable (null, null);
	// Runs the same cleanup the system would perform: it closes the sound and saves the config.
	destroyApp (true);

	// This notifies the AMS (Application management software i.e. the
	// JAMS)
	// that the MIDlet has entered the Destroyed state.
	notifyDestroyed ();
    }

    public boolean notifyScore(int score, byte level){
	// The entry uses the name field's current text. After a Cancel in settings this text is the
	// saved name, because Cancel restores the field.
	if( scoreScreen.insertHighscore(txtPlayerName.getString(), score, level) ){
	    Alert alert = new Alert(LocalizationSupport.getMessage("ALERT_CONGRATULATIONS"),
				    LocalizationSupport.getMessage("ALERT_IN_FIRST_6") +
				    String.valueOf(Scores.MAX_SCORE_ENTRIES),
				    null,null);

	    alert.setTimeout(Alert.FOREVER);
	    getDisplay().setCurrent(alert, scoreScreen);

	    return true;
	}else{
	    return false;
	}
    }

    public void startApp() {
	if (midletPaused) {
	    resumeMIDlet();
	}
	else {
	    initialize();
	    startMIDlet();
	}

	midletPaused = false;
    }

    public void pauseApp() {
	midletPaused = true;

	// Pause sound when midlet is paused
	if( null != puyoWindow ){
	    // puyoWindow stays null until the first New Game, so the check keeps a pause before any
	    // game from failing.
	    puyoWindow.pauseSound();
	}
    }

    public void destroyApp(boolean unconditional) {
	// The system may end the MIDlet without Exit Game, so the settings are saved here too.
	puyoConfig.write();

	if(null != puyoWindow ){
	    puyoWindow.closeSound();
	}
    }
}
