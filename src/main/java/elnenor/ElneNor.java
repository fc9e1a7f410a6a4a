/*
 * Drives the user interface of a two-pane file explorer on a MIDP device. It builds the screens,
 * forms and popup menus, and turns menu picks and form commands into calls on the FileBrowserModel
 * held in controller, which does the file and FTP work and calls back here to refresh panes, show
 * errors, progress and prompts. Two MainCanvas screens exist, one for the file panes and one for
 * the text editor, and textEditorActive decides which one gets menu commands and which is shown
 * again after a dialog. Blocking prompts (confirm, getPassword, getInputText) park the calling
 * thread in waitForUser until commandAction stores the answer and calls notifyWaiter, so they must
 * run on a thread other than the one that delivers commands. Forms are built lazily by the get_
 * methods, and several are set to null after use so the next opening rebuilds them.
 */
package elnenor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ProgressBar;
import unnamed.ConnectionSettings;
import unnamed.PlatformDetector;
import unnamed.MainCanvas;
import unnamed.ConnectionParams;
import unnamed.SplashCanvas;
import unnamed.PopupMenu;
import unnamed.TabView;
import unnamed.OperationException;
import unnamed.TextViewer;
import unnamed.ProgressAdapter;
import unnamed.FileBrowserModel;

/**
 * MIDlet of a file explorer with local and FTP panes.
 */
public class ElneNor extends MIDlet implements CommandListener, ItemStateListener {
    // main menu layout
    private static final String[] mainMenuItems = new String[]{"Connect", "Actions", "Edit", "Protect", "Pack", "Text Editor",
            "Properties..", "MobyExplorer   ", "Exit.."};
    
    /**
     * Labels of the connect submenu; refreshConnectionList hangs the saved-connection list on
     * entry 1, and menuCommandAction acts on entries 0 and 2 only.
     */
    private static final String[] connectMenuItems = new String[]{"Connect Local..", "Connect Remote ", "Disconnect.."};
    
    /**
     * Attached at main menu entry 1; positions 0 to 4 match the cases of the fileMenuId branch in
     * menuCommandAction, so labels and cases must be reordered together.
     */
    private static final String[] fileMenuItems = new String[]{"Back..", "Delete..", "Rename..         ", "Create dir..",
            "Refresh.."};
    
    /**
     * Attached at main menu entry 2; positions match the actionMenuId cases, where entry 2 copies
     * the marked items into the other pane.
     */
    private static final String[] actionMenuItems = new String[]{"Copy", "Paste", "Upload..          ",
            "Set home dir", "Select all", "Deselect all"};
    
    /**
     * Attached at main menu entry 3; entry 0 encrypts and entry 1 decrypts the marked items
     * through encryptSelected.
     */
    private static final String[] encryptMenuItems = new String[]{"Encrypt..        ", "Decrypt.."};
    
    /**
     * Attached at main menu entry 5; entry 1 opens the newFileMenuItems submenu, and entries 0 and
     * 2 are handled in the editMenuId branch.
     */
    private static final String[] openMenuItems = new String[]{"Open..", "New", "Editor settings..  "};
    
    /**
     * Attached at main menu entry 7; entries 0 to 3 lead to settings, registration, help and
     * about, in that order.
     */
    private static final String[] helpMenuItems = new String[]{"Settings..        ", "Register..", "Help..", "About.."};
    
    /**
     * Each position is also an index into defaultFileNames, so both arrays must keep the same
     * length and order.
     */
    private static final String[] newFileMenuItems = new String[]{"Empty File..", // NOI18N
            "HTML doc..       "}; // NOI18N
    
    /**
     * Attached at main menu entry 4; entry 0 compresses and entry 1 decompresses the marked items
     * through compressSelected.
     */
    private static final String[] compressMenuItems = new String[]{"GZip..        ", "GUnzip.."};

    /**
     * Name handed to openTextEditor for each newFileMenuItems entry: entry 0 passes null and entry
     * 1 a fixed file name.
     */
    private static final String[] defaultFileNames = new String[]{null, "new_file.html"}; // NOI18N
    
    /**
     * Connect submenu, kept so refreshConnectionList can replace its entry 1 with a fresh list.
     * getMainMenu sets it, so the list can only be refreshed after the main menu exists.
     */
    private PopupMenu connectLocalMenu;
    
    // text editor menu
    private static final String[] textEditorMenuItems = new String[]{"Edit..", "Save..", "Save As..", 
            "Save As Encrypted..", "Find", "Full Screen", "Preferences", "Close.."};
    
    /**
     * Attached at text editor menu entry 6; each position opens the matching colour or font
     * submenu built in getTextEditorMenu.
     */
    private static final String[] styleMenuItems = new String[]{"Background Color ", "Text Color", "Font Face", 
            "Font Style", "Font Size"};
    
    /**
     * Serves both colour submenus; a pick at position i applies colorValues[i], so the two arrays
     * must stay the same length and order.
     */
    private static final String[] colorNames = new String[]{"Black             ", "White", "Gray", 
            "Dark Blue", "Light Pink", "Olive Drab", "Gold", "Steel Blue", "Dark Red", "Lime"}; // NOI18N
    
    /**
     * Colour values indexed by the position picked in either colour submenu.
     */
    private static final int[] colorValues = new int[]{
        0x000000, 0xFFFFFF, 0x5A5A5A,
        0x191970, 0xFF9DBF, 0x6B8E23, 0xFFD700, 0xB0C4DE, 0x8B0000, 0xAFFF50
    };
   
    /**
     * A pick at position i in the font face submenu passes fontFaceValues[i] to the viewer.
     */
    private static final String[] fontFaceNames = new String[]{"System", "Proportional   ", // NOI18N
        "Mono Space"}; // NOI18N
    
    private static final int[] fontFaceValues = new int[]{Font.FACE_SYSTEM, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE};
    
    /**
     * A pick at position i in the font style submenu passes fontStyleValues[i] to the viewer.
     */
    private static final String[] fontStyleNames = new String[]{"Plain", "Bold            ", //NOI18N
            "Italic"}; // NOI18N
    
    private static final int[] fontStyleValues = new int[]{Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC};
    
    /**
     * A pick at position i in the font size submenu passes fontSizeValues[i] to the viewer.
     */
    private static final String[] fontSizeNames = new String[]{"Small            ", "Medium", "Large"}; // NOI18N
    
    private static final int[] fontSizeValues = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    
    /**
     * Attached at text editor menu entry 4; entry 0 starts a new search, and entries 1 and 2
     * repeat it forward and backward.
     */
    private static final String[] findMenuItems = new String[]{"Find..", "Find Next      ", "Find Previous"};
    
    /**
     * Does the file and connection work; it stays null when PlatformDetector reports no file
     * connection support, which getMainMenu and destroyApp check for.
     */
    private FileBrowserModel controller = null;
    
    /**
     * Canvas for the file panes, built on the first getMainMenu call and reused afterwards.
     */
    private MainCanvas mainMenu = null;
    
    /**
     * Canvas that hosts the text editor; closeTextEditor sets it to null, so the next use rebuilds
     * it and reassigns the text editor menu ids.
     */
    private MainCanvas textEditorMenu = null;
    
    /**
     * Viewer shown inside textEditorMenu; it is created against that canvas and is dropped
     * together with it.
     */
    private TextViewer textEditor = null;
    
    /**
     * Single adapter reused by getProgress, which rebinds it to the progress dialog of whichever
     * canvas is active.
     */
    private ProgressAdapter progressView = null;
    
    /**
     * Set only after startApp has finished its setup with file connection support, so later
     * startApp calls, such as on resume, skip the setup.
     */
    private boolean started = false;
    
    // file system panel
    private FileSystemPanel fileSystemPanels[] = new FileSystemPanel[2];
    
    /**
     * Tab container for both panes; its selected field is the pane index, 0 or 1, that most
     * controller calls below receive.
     */
    private TabView fileSystemPanel = null;
    
    /**
     * Connection being edited in connectForm; while it is null, readConnectionForm writes nothing
     * and deleteConnection deletes nothing.
     */
    private ConnectionParams editedConnection = null;
    
    /**
     * Answer of the last confirm prompt, written by commandAction before notifyWaiter wakes the
     * waiting thread.
     */
    private boolean confirmed = false;
    
    /**
     * True when the last text or password prompt was left with Back; getInputText and getPassword
     * read it after waking.
     */
    private boolean cancelled = false;
    
    /**
     * Set while the About text is on screen. startApp does not cover it with the main menu, and OK
     * on the info form clears it through dismissAbout.
     */
    private boolean aboutFlag = false;
    
    /**
     * Set by showError; when true, OK on the error alert clears the display instead of going back
     * to a menu.
     */
    private boolean fatalError = false;
    
    /**
     * Set only by startApp when file connections are missing, where controller is null; OK on the
     * fatal error then ends the MIDlet through dispose instead of closing controller.
     */
    private boolean exitOnDismiss = false;
    
    /**
     * Thread currently blocked in waitForUser, or null when none is.
     */
    private Thread waitingThread = null;
    
    // set by notifyWaiter, so that an answer given before the wait starts is not lost
    private boolean answered = false;
    
    /**
     * Item whose attributes are shown on propertiesForm; applyProperties writes the checkbox
     * states back into it and then clears it.
     */
    private FtpItem propertiesItem = null;
    
    /**
     * Routes menu commands, the progress dialog and showCurrentMenu to the text editor canvas
     * instead of the main one.
     */
    private boolean textEditorActive = false;
    
    /**
     * Largest text the input box accepted the last time setMaxSize was called. 0 means not yet
     * measured, and the editor's Edit command measures it before it clips a line.
     */
    private int maxTextSize = 0;
    
    /**
     * Mirrors the secure checkbox, so itemStateChanged reacts only when that box really flips;
     * fillConnectionForm sets it for each connection it opens.
     */
    private boolean secureMode = false;
    
    // menus that are shown in the main panel
    public int mainMenuId = 0;
    /**
     * These starting values are overwritten with the ids of the created PopupMenus when
     * getMainMenu first runs; menuCommandAction compares incoming menu ids against them.
     */
    public int connectMenuId = 1;
    public int fileMenuId = 2;
    public int actionMenuId = 3;
    public int encryptMenuId = 4;    
    public int editMenuId = 5;
    public int helpMenuId = 6;
    public int newFileMenuId = 7;
    public int compressMenuId = 8;
    /**
     * Id of the connection list submenu, reassigned each time refreshConnectionList builds a new
     * list.
     */
    public int connectionListId;

    /**
     * Overwritten with the real ids in getTextEditorMenu, and again each time that canvas is
     * rebuilt.
     */
    public int textEditorMenuId = 0;
    public int findMenuId = 2;
    public int backgroundColorMenuId = 3;
    public int textColorMenuId = 4;
    public int fontFaceMenuId = 5;
    public int fontStyleMenuId = 6;
    public int fontSizeMenuId = 7;
    
    /**
     * One OK command shared by every dialog; commandAction tells dialogs apart by the displayable,
     * not by the command.
     */
    private Command okCommand;


    /**
     * One alert reused for all errors; showError only replaces its text.
     */
    private Alert errorAlert;

    private Command backCommand;

    /**
     * Reused for each confirm prompt; its OK and Back commands decide the value of confirmed.
     */
    private Alert confirmAlert;
    private Spacer spacer;
    private Form connectForm;
    private TextField addressField;
    private TextField userField;
    private TextField passwordField;
    private ChoiceGroup anonChoice;
    private TextField portField;
    private Command cancelCommand;
    private TextBox inputTextBox;
    private Form formText;
    private StringItem stringText;
    private Form settingsForm;
    private TextField cacheField;
    private ChoiceGroup settingsChoice;
    private TextField anonFtpPwdField;
    private Form propertiesForm;
    private ChoiceGroup choiceGroup5;
    private StringItem stringItem1;
    private ChoiceGroup propertiesChoice;
    private Form passwordForm;
    private TextField passwordEntryField;
    private Form textEditorForm;
    private ChoiceGroup encodingChoice;
    private TextField maxSizeField;
    private ChoiceGroup defaultConnectionModeChoice;
    private StringItem stringItem2;
    private Command saveCommand;
    private Command deleteCommand;
    private TextField nameField;
    private ChoiceGroup textTextboxChoice;
    private ChoiceGroup secureChoice;
    private ChoiceGroup connectionModeChoice;
    private StringItem stringItem3;

    /**
     * Display of this MIDlet; the rest of the class mostly calls Display.getDisplay(this)
     * directly.
     */
    public Display getDisplay () {
        return Display.getDisplay(this);
    }

    /**
     * Clears the display, destroys and exits the MIDlet.
     */
    public void exitMIDlet() {
        // Clears the screen, then lets destroyApp close controller before the platform is told
        // that the MIDlet is done.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Screens are matched by identity, and the shared OK and Back commands mean different
        // things for each displayable; any other command or screen falls through and does nothing.
        if (displayable == textEditorForm) {
            if (command == backCommand) {
                applyTextEditorSettings(true);
                return;
            } else if (command == okCommand) {
                applyTextEditorSettings(false);
                return;
            }
        } else if (displayable == propertiesForm) {
            if (command == backCommand) {
                applyProperties(true);
                return;
            } else if (command == okCommand) {
                applyProperties(false);
                return;
            }
        } else if (displayable == connectForm) {
            if (command == backCommand) {
                showCurrentMenu();
                return;
            } else if (command == deleteCommand) {
                deleteConnection();
                return;
            } else if (command == okCommand) {
                // The menu goes back on screen before the connection request is handed to the
                // controller, and commitConnection clears editedConnection afterwards.
                showCurrentMenu();
                commitConnection();
                return;
            } else if (command == saveCommand) {
                saveConnection();
                return;
            }
        } else if (displayable == settingsForm) {
            if (command == backCommand) {
                applySettings(true);
                return;
            } else if (command == okCommand) {
                applySettings(false);
                return;
            }
        } else if (displayable == inputTextBox) {
            if (command == backCommand) {
                // The answer is stored before notifyWaiter, so the thread woken in waitForUser
                // reads the new value of cancelled.
                cancelled = true;
            } else if (command == okCommand) {
                cancelled = false;
            } else {
                return;
            }
            notifyWaiter();
        } else if (displayable == passwordForm) {
            if (command == backCommand) {
                cancelled = true;
            } else if (command == okCommand) {
                cancelled = false;
            } else {
                return;
            }
            notifyWaiter();
        } else if (displayable == errorAlert) {
            if (command == okCommand) {
                // A fatal error does not return to a menu. In the exitOnDismiss case controller is
                // null, so only dispose is called.
                if (fatalError) {
                    Display.getDisplay(this).setCurrent(null);
                    if (exitOnDismiss) {
                        dispose();
                    } else {
                        controller.close();
                    }
                    return;
                }
                showCurrentMenu();
            }
        } else if (displayable == formText) {
            if (command == okCommand) {
                showCurrentMenu();
                // OK on the About text also hands control to the controller's registration check
                // through dismissAbout.
                if (aboutFlag) {
                    dismissAbout();
                }
            }
        } else if (displayable == confirmAlert) {
            if (command == backCommand) {
                // Back means no; the answer is stored before the thread waiting in confirm is
                // woken.
                confirmed = false;
            } else if (command == okCommand) {
                confirmed = true;
            } else {
                return;
            }
            notifyWaiter();
        }
    }

    /**
     * Returns an initialized instance of okCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand1() {
        // Created on first use and then shared, so commandAction's identity checks against
        // okCommand match on every screen.
        if (okCommand == null) {
            okCommand = new Command("OK", Command.OK, 1); // NOI18N
        }
        return okCommand;
    }

    /**
     * Returns an initialized instance of errorAlert component.
     * @return the initialized component instance
     */
    public Alert get_errorAlert() {
        if (errorAlert == null) {
            errorAlert = new Alert("Error", "", null, AlertType.ALARM); // NOI18N
            errorAlert.addCommand(get_okCommand1());
            errorAlert.setCommandListener(this);
            // The alert stays up until OK is pressed, and commandAction's errorAlert branch is the
            // only way forward from it.
            errorAlert.setTimeout(Alert.FOREVER);
        }
        return errorAlert;
    }

    /**
     * Returns an initialized instance of backCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand1() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 2); // NOI18N
        }
        return backCommand;
    }

    /**
     * Returns an initialized instance of confirmAlert component.
     * @return the initialized component instance
     */
    public Alert get_confirmAlert() {
        if (confirmAlert == null) {
            confirmAlert = new Alert("Confirm", "", null, AlertType.CONFIRMATION); // NOI18N
            confirmAlert.addCommand(get_okCommand1());
            confirmAlert.addCommand(get_backCommand1());
            confirmAlert.setCommandListener(this);
            confirmAlert.setTimeout(Alert.FOREVER);
        }
        return confirmAlert;
    }

    /**
     * Returns an initialized instance of spacer component.
     * @return the initialized component instance
     */
    public Spacer get_spacer1() {
        if (spacer == null) {
            // Its width is far beyond a phone screen and its height 1, so it forces a line break
            // in a form layout.
            spacer = new Spacer(1000, 1);
        }
        return spacer;
    }

    /**
     * Returns an initialized instance of connectForm component.
     * @return the initialized component instance
     */
    public Form get_connectForm() {
        if (connectForm == null) {
            // Item order matters: readConnectionForm and fillConnectionForm address the advanced
            // choices by index 0 to 3.
            connectForm = new Form("Connect", new Item[] { get_nameTextField(), get_addressText(), get_anonChoice(), get_userText(), get_passwordText(), get_portText(), get_advancedChoiceGroup(), get_advancedStringItem(), get_connModeChoiceGroup()}); // NOI18N
            connectForm.addCommand(get_okCommand1());
            connectForm.addCommand(get_backCommand1());
            connectForm.addCommand(get_saveCommand());
            connectForm.addCommand(get_deleteCommand());
            connectForm.setCommandListener(this);
            // Only this form has an item listener, so itemStateChanged only ever sees connection
            // form items.
            connectForm.setItemStateListener(this);
        }
        return connectForm;
    }

    /**
     * Returns an initialized instance of addressField component.
     * @return the initialized component instance
     */
    public TextField get_addressText() {
        if (addressField == null) {
            addressField = new TextField("Address:", "", 120, TextField.NON_PREDICTIVE); // NOI18N
        }
        return addressField;
    }

    /**
     * Returns an initialized instance of userField component.
     * @return the initialized component instance
     */
    public TextField get_userText() {
        if (userField == null) {
            userField = new TextField("User:", "", 120, TextField.ANY); // NOI18N
        }
        return userField;
    }

    /**
     * Returns an initialized instance of passwordField component.
     * @return the initialized component instance
     */
    public TextField get_passwordText() {
        if (passwordField == null) {
            passwordField = new TextField("Password:", "", 120, TextField.NON_PREDICTIVE | TextField.PASSWORD); // NOI18N
        }
        return passwordField;
    }

    /**
     * Returns an initialized instance of the anonymous login choice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_anonChoice() {
        if (anonChoice == null) {
            // Single checkbox; index 0 maps to editedConnection.anonymous.
            anonChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Anonymous login"}, new Image[] {null}); // NOI18N
            anonChoice.setSelectedFlags(new boolean[] {false});
        }
        return anonChoice;
    }

    /**
     * Returns an initialized instance of portField component.
     * @return the initialized component instance
     */
    public TextField get_portText() {
        if (portField == null) {
            // Starts at 21 and takes at most five digits; readConnectionForm still ignores values
            // above 65535.
            portField = new TextField("Port:\n", "21", 5, TextField.NUMERIC); // NOI18N
        }
        return portField;
    }

    /**
     * Returns an initialized instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cancelCommand1() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 2); // NOI18N
        }
        return cancelCommand;
    }

    /**
     * Returns an initialized instance of inputTextBox component.
     * @return the initialized component instance
     */
    public TextBox get_inputTextBox() {
        if (inputTextBox == null) {
            // getInputText replaces this box when a prompt needs other input constraints and
            // discards it after each prompt.
            inputTextBox = new TextBox("", "", 120, TextField.ANY); // NOI18N
            inputTextBox.addCommand(get_okCommand1());
            inputTextBox.addCommand(get_backCommand1());
            inputTextBox.setCommandListener(this);
        }
        return inputTextBox;
    }

    /**
     * Returns an initialized instance of the info text form component.
     * @return the initialized component instance
     */
    public Form get_infoTextForm() {
        if (formText == null) {
            formText = new Form("", new Item[] { get_infoTextStringItem()}); // NOI18N
            formText.addCommand(get_okCommand1());
            formText.setCommandListener(this);
        }
        return formText;
    }

    /**
     * Returns an initialized instance of the info text string item component.
     * @return the initialized component instance
     */
    public StringItem get_infoTextStringItem() {
        if (stringText == null) {
            stringText = new StringItem("", ""); // NOI18N
        }
        return stringText;
    }

    /**
     * Returns an initialized instance of settingsForm component.
     * @return the initialized component instance
     */
    public Form get_settingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form("Settings", new Item[] { get_settingsChoiceGroup(), get_anonPwdTextField(), get_cacheTextField(), get_stringItem1(), get_connectionModeChoiceGroup()}); // NOI18N
            settingsForm.addCommand(get_okCommand1());
            settingsForm.addCommand(get_backCommand1());
            settingsForm.setCommandListener(this);
        }
        return settingsForm;
    }

    /**
     * Returns an initialized instance of cacheField component.
     * @return the initialized component instance
     */
    public TextField get_cacheTextField() {
        if (cacheField == null) {
            // At most two digits, so the value parsed in applySettings fits the byte cast there.
            cacheField = new TextField("Cache Size", "", 2, TextField.NUMERIC); // NOI18N
        }
        return cacheField;
    }

    /**
     * Returns an initialized instance of settingsChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_settingsChoiceGroup() {
        if (settingsChoice == null) {
            // Index 0 is landscape mode, 1 hidden files and 2 passive mode, as read by
            // loadSettingsForm and applySettings.
            settingsChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"Landscape Mode", "Show Hidden Files", "FTP Passive Mode"}, new Image[] {null, null, null}); // NOI18N
            settingsChoice.setSelectedFlags(new boolean[] {false, false, false});
        }
        return settingsChoice;
    }

    /**
     * Returns an initialized instance of anonFtpPwdField component.
     * @return the initialized component instance
     */
    public TextField get_anonPwdTextField() {
        if (anonFtpPwdField == null) {
            anonFtpPwdField = new TextField("Anonymous Pwd", "", 120, TextField.NON_PREDICTIVE); // NOI18N
        }
        return anonFtpPwdField;
    }

    /**
     * Returns an initialized instance of propertiesForm component.
     * @return the initialized component instance
     */
    public Form get_propertiesForm() {
        if (propertiesForm == null) {
            propertiesForm = new Form("Properties", new Item[] { get_propertiesString(), get_propertiesChoiceGroup()}); // NOI18N
            propertiesForm.addCommand(get_okCommand1());
            propertiesForm.addCommand(get_backCommand1());
            propertiesForm.setCommandListener(this);
        }
        return propertiesForm;
    }

    /**
     * Returns an initialized instance of choiceGroup5 component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceGroup1() {
        if (choiceGroup5 == null) {
            choiceGroup5 = new ChoiceGroup("choiceGroup1", Choice.MULTIPLE, new String[0], new Image[0]); // NOI18N
            choiceGroup5.setSelectedFlags(new boolean[] {});
        }
        return choiceGroup5;
    }

    /**
     * Returns an initialized instance of stringItem1 component.
     * @return the initialized component instance
     */
    public StringItem get_propertiesString() {
        if (stringItem1 == null) {
            stringItem1 = new StringItem("", ""); // NOI18N
        }
        return stringItem1;
    }

    /**
     * Returns an initialized instance of propertiesChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_propertiesChoiceGroup() {
        if (propertiesChoice == null) {
            // Index i stands for item flag i in showProperties and applyProperties, for i from 0
            // to 2.
            propertiesChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"Readable", "Writable", "Hidden"}, new Image[] {null, null, null}); // NOI18N
            propertiesChoice.setSelectedFlags(new boolean[] {false, false, false});
        }
        return propertiesChoice;
    }

    /**
     * Returns an initialized instance of passwordForm component.
     * @return the initialized component instance
     */
    public Form get_pwdForm() {
        if (passwordForm == null) {
            // getPassword may append a second password field to this form, which is why the form
            // is dropped after each prompt.
            passwordForm = new Form("Enter Password", new Item[] { get_pwdTextField1()}); // NOI18N
            passwordForm.addCommand(get_okCommand1());
            passwordForm.addCommand(get_backCommand1());
            passwordForm.setCommandListener(this);
        }
        return passwordForm;
    }

    /**
     * Returns an initialized instance of passwordEntryField component.
     * @return the initialized component instance
     */
    public TextField get_pwdTextField1() {
        if (passwordEntryField == null) {
            passwordEntryField = new TextField("Password", "", 120, TextField.PASSWORD); // NOI18N
        }
        return passwordEntryField;
    }

    /**
     * Returns an initialized instance of textEditorForm component.
     * @return the initialized component instance
     */
    public Form get_textEditorSettingForm() {
        if (textEditorForm == null) {
            textEditorForm = new Form("Text Editor", new Item[] { get_textEditChoiceGroup(), get_encodingChoiceGroup(), get_maxFileSizeTextField()}); // NOI18N
            textEditorForm.addCommand(get_okCommand1());
            textEditorForm.addCommand(get_backCommand1());
            textEditorForm.setCommandListener(this);
        }
        return textEditorForm;
    }

    /**
     * Returns an initialized instance of encodingChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_encodingChoiceGroup() {
        if (encodingChoice == null) {
            // Starts empty; loadTextEditorSettings appends one entry per encoding, so the group
            // must be rebuilt for each opening or its entries would repeat.
            encodingChoice = new ChoiceGroup("Encoding", Choice.POPUP, new String[0], new Image[0]); // NOI18N
            encodingChoice.setSelectedFlags(new boolean[] {});
        }
        return encodingChoice;
    }

    /**
     * Returns an initialized instance of maxSizeField component.
     * @return the initialized component instance
     */
    public TextField get_maxFileSizeTextField() {
        if (maxSizeField == null) {
            // Size in kilobytes, at most three digits; loadTextEditorSettings fills it with
            // maxFileSize divided by 1024.
            maxSizeField = new TextField("Max File Size (Kb)", "", 3, TextField.NUMERIC); // NOI18N
        }
        return maxSizeField;
    }

    /**
     * Returns an initialized instance of defaultConnectionModeChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_connectionModeChoiceGroup() {
        if (defaultConnectionModeChoice == null) {
            defaultConnectionModeChoice = new ChoiceGroup("Default FTP connection mode", Choice.EXCLUSIVE, new String[] {"0", "1", "2", "3"}, new Image[] {null, null, null, null}); // NOI18N
            // Index 0 stays selected until loadSettingsForm selects
            // ConnectionSettings.defaultConnectionMode.
            defaultConnectionModeChoice.setSelectedFlags(new boolean[] {true, false, false, false});
        }
        return defaultConnectionModeChoice;
    }

    /**
     * Returns an initialized instance of stringItem2 component.
     * @return the initialized component instance
     */
    public StringItem get_stringItem1() {
        if (stringItem2 == null) {
            stringItem2 = new StringItem("Advanced settings:", "Only change these settings if you are having connection problems. Please see the documentation to find out more."); // NOI18N
        }
        return stringItem2;
    }

    /**
     * Returns an initialized instance of saveCommand component.
     * @return the initialized component instance
     */
    public Command get_saveCommand() {
        if (saveCommand == null) {
            saveCommand = new Command("Save", Command.OK, 2); // NOI18N
        }
        return saveCommand;
    }

    /**
     * Returns an initialized instance of deleteCommand component.
     * @return the initialized component instance
     */
    public Command get_deleteCommand() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Delete", Command.OK, 3); // NOI18N
        }
        return deleteCommand;
    }

    /**
     * Returns an initialized instance of nameField component.
     * @return the initialized component instance
     */
    public TextField get_nameTextField() {
        if (nameField == null) {
            nameField = new TextField("Name:", "", 20, TextField.ANY); // NOI18N
        }
        return nameField;
    }

    /**
     * Returns an initialized instance of textTextboxChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_textEditChoiceGroup() {
        if (textTextboxChoice == null) {
            textTextboxChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Landscape  Mode"}, new Image[] {null}); // NOI18N
            textTextboxChoice.setSelectedFlags(new boolean[] {false});
        }
        return textTextboxChoice;
    }

    /**
     * Returns an initialized instance of secureChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_advancedChoiceGroup() {
        if (secureChoice == null) {
            // Index 0 is passive mode, 1 secure mode, 2 clear data channel and 3 server name for
            // passive mode; itemStateChanged watches index 1 and switches index 3 along with it.
            secureChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Passive Mode", "Secure FTPS Mode (Implicit SSL/TLS see documentation)", "FTPS Clear Data Channel", "Use server name for passive mode"}, new Image[] {null, null, null, null}); // NOI18N
            secureChoice.setSelectedFlags(new boolean[] {false, false, false, false});
        }
        return secureChoice;
    }

    /**
     * Returns an initialized instance of connectionModeChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_connModeChoiceGroup() {
        if (connectionModeChoice == null) {
            connectionModeChoice = new ChoiceGroup("FTP Connection Mode", Choice.EXCLUSIVE, new String[] {"0", "1", "2", "3"}, new Image[] {null, null, null, null}); // NOI18N
            // No entry is selected until fillConnectionForm picks editedConnection.connectionMode.
            connectionModeChoice.setSelectedFlags(new boolean[] {false, false, false, false});
        }
        return connectionModeChoice;
    }

    /**
     * Returns an initialized instance of stringItem3 component.
     * @return the initialized component instance
     */
    public StringItem get_advancedStringItem() {
        if (stringItem3 == null) {
            stringItem3 = new StringItem("Advanced settings:", "Only change this if you are having connection problems (see documentation)"); // NOI18N
        }
        return stringItem3;
    }

    /**
     * Builds the main canvas and its popup menu tree on first use. Top-level entries 0, 1, 2, 3,
     * 4, 5 and 7 open submenus, while entries 6 and 8 reach menuCommandAction directly. Afterwards
     * the menu id fields are overwritten with the ids the PopupMenus report, which are the values
     * menuCommandAction compares against.
     */
    private MainCanvas getMainMenu() {
        if (mainMenu == null) {
            // controller is null on devices without file connection support, and landscape mode is
            // then off.
            mainMenu = new MainCanvas(this, controller != null && controller.settings.landscapeMode);
            mainMenu.setTitle(null);
            PopupMenu popMenu = new PopupMenu(mainMenuItems, mainMenu, this);
            mainMenu.selectionMenu = popMenu;
            PopupMenu conMen = new PopupMenu(connectMenuItems, mainMenu, this);
            popMenu.setSubMenu(conMen, 0);
            connectLocalMenu = conMen;
            PopupMenu fileMen = new PopupMenu(fileMenuItems, mainMenu, this);
            popMenu.setSubMenu(fileMen, 1);
            PopupMenu actionMen = new PopupMenu(actionMenuItems, mainMenu, this);
            popMenu.setSubMenu(actionMen, 2);
            PopupMenu encryptMen = new PopupMenu(encryptMenuItems, mainMenu, this);
            popMenu.setSubMenu(encryptMen, 3);
            PopupMenu editMen = new PopupMenu(openMenuItems, mainMenu, this);
            popMenu.setSubMenu(editMen, 5);
            PopupMenu helpMen = new PopupMenu(helpMenuItems, mainMenu, this);
            popMenu.setSubMenu(helpMen, 7);
            
            PopupMenu newFileMen = new PopupMenu(newFileMenuItems, mainMenu, this);
            // The New entry of the open submenu leads to the new-file choices.
            editMen.setSubMenu(newFileMen, 1);
            PopupMenu compressMen = new PopupMenu(compressMenuItems, mainMenu, this);
            popMenu.setSubMenu(compressMen, 4);
            
            // From here on menuCommandAction can tell these submenus apart; before this point the
            // fields hold their declared values.
            mainMenuId = popMenu.menuId;
            connectMenuId = conMen.menuId;
            fileMenuId = fileMen.menuId;
            actionMenuId = actionMen.menuId;
            encryptMenuId = encryptMen.menuId;    
            editMenuId = editMen.menuId;
            helpMenuId = helpMen.menuId;
            newFileMenuId = newFileMen.menuId;
            compressMenuId = compressMen.menuId;
        }
        return mainMenu;
    }

    /**
     * Returns an initialized instance of textEditorMenu component.
     *
     * @return the initialized component instance
     */
    private MainCanvas getTextEditorMenu() {
        // Builds the editor canvas and its menus. settings.editorLandscapeMode is read only here,
        // so a changed setting takes effect once closeTextEditor has dropped the canvas.
        // controller must not be null.
        if (textEditorMenu == null) {
            ConnectionSettings settings = controller.settings;
            textEditorMenu = new MainCanvas(this, settings.editorLandscapeMode);
            textEditorMenu.setTitle(null);
            PopupMenu popMenu = new PopupMenu(textEditorMenuItems, textEditorMenu, this);
            textEditorMenu.selectionMenu = popMenu;
            
            PopupMenu stylesMenu = new PopupMenu(styleMenuItems, textEditorMenu, this);
            // Entry 6 opens the style submenu and entry 4 the find submenu; the remaining entries
            // are handled in the textEditorMenuId branch.
            popMenu.setSubMenu(stylesMenu, 6);
            PopupMenu findMen = new PopupMenu(findMenuItems, textEditorMenu, this);
            popMenu.setSubMenu(findMen, 4);
            PopupMenu backgroundColorMen = new PopupMenu(colorNames, textEditorMenu, this);
            stylesMenu.setSubMenu(backgroundColorMen, 0);
            PopupMenu textColorMen = new PopupMenu(colorNames, textEditorMenu, this);
            stylesMenu.setSubMenu(textColorMen, 1);
            PopupMenu fontFaceMen = new PopupMenu(fontFaceNames, textEditorMenu, this);
            stylesMenu.setSubMenu(fontFaceMen, 2);
            PopupMenu fontStyleMen = new PopupMenu(fontStyleNames, textEditorMenu, this);
            stylesMenu.setSubMenu(fontStyleMen, 3);
            PopupMenu fontSizeMen = new PopupMenu(fontSizeNames, textEditorMenu, this);
            stylesMenu.setSubMenu(fontSizeMen, 4);
            // Reassigned on every rebuild, so menuCommandAction matches the menus of the current
            // canvas.
            textEditorMenuId = popMenu.menuId;
            findMenuId = findMen.menuId;
            backgroundColorMenuId = backgroundColorMen.menuId;
            textColorMenuId = textColorMen.menuId;
            fontFaceMenuId = fontFaceMen.menuId;
            fontStyleMenuId= fontStyleMen.menuId;
            fontSizeMenuId = fontSizeMen.menuId;
        }
        return textEditorMenu;
    }

    /**
     * Returns an initialized instance of textEditor component.
     *
     * @return the initialized component instance
     */
    private TextViewer getTextEditor() {
        if (textEditor == null) {
            // Built against the current editor canvas and the controller's settings;
            // getTextEditorMenu creates the canvas first if needed.
            textEditor = new TextViewer(getTextEditorMenu(), this, "", controller.settings);
        }
        return textEditor;
    }

    /**
     * MIDP calls startApp on first launch and again after a resume, and the started flag keeps the
     * setup to one successful run.
     */
    public void startApp () {
        if (!started) {
            // just for the splash ...
            Canvas splash = new SplashCanvas("\u00a9 Example Studio");
            Display.getDisplay(this).setCurrent(splash);
            // serviceRepaints forces the splash to paint before the blocking setup that follows.
            splash.serviceRepaints();

            sleep(20);
            // Without file connection support no controller is made, and the method ends with a
            // fatal error further down instead.
            if (PlatformDetector.hasFileConnection()) {
                controller = new FileBrowserModel(this);
            }
            // Both panes share this tab view, which then becomes the info panel of the main
            // canvas.
            fileSystemPanel = new TabView(getMainMenu());
            fileSystemPanels[0] = new FileSystemPanel(fileSystemPanel, this);
            fileSystemPanels[1] = new FileSystemPanel(fileSystemPanel, this);
            getMainMenu().setInfoPanel(fileSystemPanel);
            fileSystemPanel.addTab(fileSystemPanels[0]);
            fileSystemPanel.addTab(fileSystemPanels[1]);
            if (PlatformDetector.hasFileConnection()) {
                // Opens the local file system in pane 0 and builds the connection list;
                // refreshConnectionList needs connectLocalMenu, which getMainMenu created above.
                controller.openLocalPaneAsync(0);
                refreshConnectionList();
                sleep(100);
                // If an About text was raised meanwhile it stays in front; dismissing it puts the
                // menu back through showCurrentMenu.
                if (!aboutFlag) {
                    Display.getDisplay(this).setCurrent(getMainMenu());
                }
                started = true;
            } else {
                exitOnDismiss = true;
                showError("This device does not support the FileConnection API JSR-75. This is needed for MobyExplorer "
                        + "to work.\nExiting..", true);
            }
        }
    }

    /**
     * Dispatches a popup pick by menu id and then by position. Editor menus are checked only while
     * textEditorActive is set, and the file pane menus only while it is not. Positions without a
     * case, such as submenu entries, do nothing.
     */
    public void menuCommandAction(int commandId, int menuId) {
        if (textEditorActive) {
            if (menuId == textEditorMenuId) {
                switch (commandId) {
                    case 0: // edit
                        int startIndex = getTextEditor().getLineStartOffset();
                        int endIndex = getTextEditor().getLineEndOffset();
                        // Measures the box size on the first Edit; getInputText also updates it.
                        if (maxTextSize == 0) {
                            maxTextSize = get_inputTextBox().setMaxSize(2500);
                        }
                        // Clips the edited range to what the input box can hold: a line from 100
                        // to 3000 with a limit of 2500 becomes 100 to 2600.
                        if ((endIndex - startIndex) > maxTextSize) {
                            endIndex = startIndex + maxTextSize;
                        }
                        controller.runEditorAction(startIndex, endIndex);
                        break;
                    case 1: // save file
                        controller.saveTextEdit(fileSystemPanel.selected, false, false);
                        break;
                    case 2: // save as, save dialog
                        controller.saveTextEdit(fileSystemPanel.selected, true, false);
                        break;
                    case 3: // save as encrypted
                        controller.saveTextEdit(fileSystemPanel.selected, true, true);
                        break;
                    case 5: // full screen
                        getTextEditorMenu().toggleMenu();
                        break;
                    case 7: // close
                        disposeTextEditor();
                        break;
                }
            } else if (menuId == findMenuId) {
                switch (commandId) {
                    // find
                    case 0:
                        controller.startSearch(false, true);
                        break;
                    // find next previous
                    case 1:
                        findNextPrevious(true);
                        break;
                    case 2:
                        findNextPrevious(false);
                        break;
                }
            } else if (menuId == backgroundColorMenuId) {
                // commandId is the position picked in colorNames and indexes colorValues directly.
                getTextEditor().setBackground(colorValues[commandId]);
            } else if (menuId == textColorMenuId) {
                getTextEditor().setForeground(colorValues[commandId]);
            } else if (menuId == fontFaceMenuId) {
                try {
                    // Only the face comes from the menu; the style and size arguments are passed
                    // as -1, as in the two branches below.
                    getTextEditor().setFont(fontFaceValues[commandId], -1, -1);
                } catch (OperationException e) {
                    showError(e.getMessage());
                }
            } else if (menuId == fontStyleMenuId) {
                try {
                    getTextEditor().setFont(-1, fontStyleValues[commandId], -1);
                } catch (OperationException e) {
                    showError(e.getMessage());
                }
            } else if (menuId == fontSizeMenuId) {
                try {
                    getTextEditor().setFont(-1, -1, fontSizeValues[commandId]);
                } catch (OperationException e) {
                    showError(e.getMessage());
                }
            }
        } else {
            if (menuId == mainMenuId) {
                switch (commandId) {
                    case 6: // properties
                        showProperties();
                        break;
                    case 8: // close
                        // Clears the display and closes controller without calling notifyDestroyed
                        // here.
                        Display.getDisplay(this).setCurrent(null);
                        controller.close();
                        break;
                }
            } else if (menuId == connectMenuId) {
                switch (commandId) {
                    case 0: // connect local
                        // Entry 1 opens the connection list submenu, so it has no case here.
                        controller.openLocalPaneAsync(fileSystemPanel.selected);
                        break;
                    case 2: // disconnect
                        controller.refreshPaneAsync(fileSystemPanel.selected);
                        break;
                }
            } else if (menuId == fileMenuId) {
                switch (commandId) {
                    case 0: // back
                        controller.goUp(fileSystemPanel.selected);
                        break;
                    case 1: // delete
                        deleteSelected();
                        break;
                    case 2: // rename
                        FtpItem item;
                        // Rename acts on the single selected item, while delete, copy and the
                        // other bulk actions use the marked items.
                        if ((item = fileSystemPanels[fileSystemPanel.selected].getSelectedItem()) != null) {
                            controller.renameItem(item, fileSystemPanel.selected);
                        }
                        break;
                    case 3: // create directory
                        controller.createDirectory(fileSystemPanel.selected);
                        break;
                    case 4: // refresh
                        controller.reloadPaneDeep(fileSystemPanel.selected);
                        break;
                }
            } else if (menuId == actionMenuId) {
                switch (commandId) {
                    case 0: // copy
                        FtpItem[] items;
                        // A null or empty marked list ends the method without a call to the
                        // controller.
                        if ((items = fileSystemPanels[fileSystemPanel.selected].getMarkedItems()) == null 
                                || items.length == 0) { 
                            return; 
                        }
                        controller.copyItemsForPaste(items, fileSystemPanel.selected);
                        break;
                    case 1: // paste
                        controller.pasteItems(fileSystemPanel.selected);
                        break;
                    case 2: // copy to other
                        if ((items = fileSystemPanels[fileSystemPanel.selected].getMarkedItems()) == null 
                                || items.length == 0) { 
                            return; 
                        }
                        controller.copyItemsToOther(fileSystemPanel.selected, items);
                        break;
                    case 3: // set home directory
                        controller.setHomeDirectory(fileSystemPanel.selected);
                        break;
                    case 4: // select all   
                        fileSystemPanels[fileSystemPanel.selected].setMarkedAll(true);
                        break;
                    case 5: // deselect all
                        fileSystemPanels[fileSystemPanel.selected].setMarkedAll(false);
                        break;
                }
            } else if (menuId == encryptMenuId) {
                switch (commandId) {
                    case 0: // encrypt items
                        encryptSelected(true);
                        break;
                    case 1: // decrypt items
                        encryptSelected(false);
                        break;
                }
            } else if (menuId == compressMenuId) {
                switch (commandId) {
                    case 0: // compress items
                        compressSelected(true);
                        break;
                    case 1: // decompress items
                        compressSelected(false);
                        break;
                }
            } else if (menuId == editMenuId) {
                switch (commandId) {
                    case 0: // open file
                        openFile();
                        break;
                    case 2: // preferences
                        loadTextEditorSettings();
                        Display.getDisplay(this).setCurrent(get_textEditorSettingForm());
                        break;
                }
            } else if (menuId == helpMenuId) {
                switch (commandId) {
                    case 0: // settings
                        loadSettingsForm();
                        Display.getDisplay(this).setCurrent(get_settingsForm());
                        break;
                    case 1: // register
                        controller.promptRegistration();
                        break;
                    case 2: // help
                        controller.showHelp();
                        break;
                    case 3: // about
                        controller.showAbout();
                        break;
                }
            } else if (menuId == newFileMenuId) {
                // commandId 0 or 1 indexes defaultFileNames, so entry 0 opens the editor with a
                // null name.
                controller.openTextEditor(defaultFileNames[commandId], fileSystemPanel.selected);
            } else if (menuId == connectionListId) {
                // commandId 0 starts a new connection, and commandId k opens saved entry k-1.
                fillConnectionForm(commandId);
                Display.getDisplay(this).setCurrent(get_connectForm());
            }
        }
    }

    /**
     * Prefers the custom app property and falls back to the default one; getAppProperty returns
     * null for an undefined property, so the result is null when both are missing.
     */
    public String getEncodingProperty() {
        String encoding;
        if ((encoding = getAppProperty("Moby-Encoding-Custom")) == null) { 
            encoding = getAppProperty("MobyEncodingDefault"); 
        }
        return encoding;
    }

    /**
     * Cancels through the same adapter that getProgress hands out, rebound to the active canvas.
     */
    public void progressBarCancel() {
        controller.cancelTask(getProgress());
    }

    /**
     * Takes the progress bar of the editor canvas while the editor is active and of the main
     * canvas otherwise, reusing one adapter for both.
     */
    private ProgressAdapter getProgress() {
        ProgressBar progressBar = (this.textEditorActive ? getTextEditorMenu() : getMainMenu()).dialog;
        if (progressView == null) {
            progressView = new ProgressAdapter(progressBar);
        } else {
            progressView.dialog = progressBar;
        }
        return progressView;
    }

    /**
     * Copies every connection form field into editedConnection; the form's item indices must match
     * get_advancedChoiceGroup's order.
     */
    private void readConnectionForm() {
        if (editedConnection != null) {
            editedConnection.name = get_nameTextField().getString();
            editedConnection.address = get_addressText().getString();
            editedConnection.user = get_userText().getString();
            editedConnection.password = get_passwordText().getString();
            try {
                // An empty or non-numeric entry throws and keeps the old port, and a value such as
                // 70000 fails the check and keeps it as well.
                int port = Integer.parseInt(get_portText().getString());
                if (port <= 65535) { 
                    editedConnection.port = port; 
                }
            } catch (NumberFormatException e) {
                // ignore, keep port as it was
            }
            editedConnection.anonymous = get_anonChoice().isSelected(0);
            editedConnection.passiveMode = get_advancedChoiceGroup().isSelected(0);
            editedConnection.secure = get_advancedChoiceGroup().isSelected(1);
            editedConnection.clearData = get_advancedChoiceGroup().isSelected(2);
            editedConnection.useServerName = get_advancedChoiceGroup().isSelected(3);
            editedConnection.connectionMode = get_connModeChoiceGroup().getSelectedIndex();
        }
    }

    /**
     * Reacts only to the secure checkbox, and only when its state differs from secureMode, so
     * repeated events for the same state do nothing.
     */
    public void itemStateChanged(Item item) {
        boolean sonyEricsson = PlatformDetector.isSonyEricsson();
        if (item == secureChoice) {
            if (get_advancedChoiceGroup().isSelected(1) != secureMode) {
                secureMode = !secureMode;
                // The server-name option is switched on and off together with secure mode.
                get_advancedChoiceGroup().setSelectedIndex(3, secureMode);
                // When the PlatformDetector check is true, secure mode selects connection mode 2
                // and leaving it restores ConnectionSettings.defaultConnectionMode.
                if (secureMode && sonyEricsson) {
                    get_connModeChoiceGroup().setSelectedIndex(2, true);
                } else if (!secureMode && sonyEricsson) {
                    get_connModeChoiceGroup().setSelectedIndex(ConnectionSettings.defaultConnectionMode, true);
                }
                // Swaps the port only when it still holds the other default: turning secure on
                // turns 21 into 990 and turning it off turns 990 back into 21, while a custom port
                // such as 2121 stays.
                if (secureMode && get_portText().getString().compareTo("21") == 0) {
                    get_portText().setString("990");
                } else if (!secureMode && get_portText().getString().compareTo("990") == 0) {
                    get_portText().setString("21");
                }
            }
        }
    }

    /**
     * Hands the filled-in connection to the selected pane and forgets it here, so a later save or
     * delete without reopening the form acts on nothing.
     */
    private void commitConnection() {
        readConnectionForm();
        controller.connectPaneAsync(editedConnection, fileSystemPanel.selected);
        editedConnection = null;
    }

    /**
     * Returns to the main canvas first, then writes the form into the shared settings unless the
     * form was cancelled. Afterwards all settings form items are dropped, so the next opening
     * builds them again and loadSettingsForm refills them.
     */
    private void applySettings(boolean cancelled) {
        Display.getDisplay(this).setCurrent(getMainMenu());
        if (!cancelled) {
            ConnectionSettings settings = controller.settings;
            boolean landscapeMode = get_settingsChoiceGroup().isSelected(0);
            if (landscapeMode != settings.landscapeMode) {
                settings.landscapeMode = landscapeMode;
                // Buffered painting on the main canvas follows landscape mode and is changed only
                // when the mode really changes.
                getMainMenu().setBufferedPaint(landscapeMode);
            }
            settings.showHidden = get_settingsChoiceGroup().isSelected(1);
            settings.defaultPassiveMode = get_settingsChoiceGroup().isSelected(2);
            settings.anonymousPassword = get_anonPwdTextField().getString();
            ConnectionSettings.defaultConnectionMode = get_connectionModeChoiceGroup().getSelectedIndex();
            try {
                // The fields above are already written into settings when this parse runs; a bad
                // number only skips setSettings and shows an error.
                settings.cacheSize = (byte) Integer.parseInt(get_cacheTextField().getString());
                controller.setSettings(settings);
            } catch (NumberFormatException e) {
                showError("Not an allowed number");
            }
        }
        cacheField = null;
        settingsChoice = null;
        anonFtpPwdField = null;
        stringItem2 = null;
        defaultConnectionModeChoice = null;
        settingsForm = null;
    }

    /**
     * Returns to the main canvas, passes landscape mode, the picked encoding and the size in
     * kilobytes to the controller unless cancelled, and then drops the form.
     */
    private void applyTextEditorSettings(boolean cancelled) {
        Display.getDisplay(this).setCurrent(getMainMenu());
        if (!cancelled) {
            boolean landscapeMode = get_textEditChoiceGroup().isSelected(0);
            String encoding = get_encodingChoiceGroup().getString(get_encodingChoiceGroup().getSelectedIndex());
            try {
                int maxSize = Integer.parseInt(get_maxFileSizeTextField().getString());
                controller.applyTextSettings(landscapeMode, encoding, maxSize);
            } catch (NumberFormatException e) {
                showError("Not an allowed number");
            }
        }
        // encodingChoice must go because loadTextEditorSettings appends to it on each opening.
        maxSizeField = null;
        encodingChoice = null;
        textTextboxChoice = null;
        textEditorForm = null;
    }

    public void disposeTextEditor() {
        // Passes whether the editor menu is currently shown on to the controller's close call.
        controller.closeTextEditor(getTextEditorMenu().isMenuShown());
    }

    public void findNextPrevious(boolean forward) {
        // Passes true as the first argument, where the Find entry passes false.
        controller.startSearch(true, forward);
    }

    public void findText(String text, boolean findNext, boolean forward) {
        // Delegates to the viewer; creates the viewer if none exists yet.
        getTextEditor().find(text, findNext, forward);
    }

    /**
     * Writes the properties form back into propertiesItem and the pane unless cancelled, then
     * drops the form and returns to the main canvas. propertiesItem must have been set by
     * showProperties.
     */
    private void applyProperties(boolean cancelled) {
        if (!cancelled) {
            // Only flags whose checkbox differs from the item are written; checkbox index i
            // corresponds to flag i.
            if (propertiesItem.hasFlag((byte) 2) != get_propertiesChoiceGroup().isSelected(2)) {
                propertiesItem.setFlag((byte) 2, get_propertiesChoiceGroup().isSelected(2));
            }
            if (propertiesItem.hasFlag((byte) 1) != get_propertiesChoiceGroup().isSelected(1)) {
                propertiesItem.setFlag((byte) 1, get_propertiesChoiceGroup().isSelected(1));
            }
            if (propertiesItem.hasFlag((byte) 0) != get_propertiesChoiceGroup().isSelected(0)) {
                propertiesItem.setFlag((byte) 0, get_propertiesChoiceGroup().isSelected(0));
            }
            // The item goes back to the controller even when no flag changed.
            controller.setItemAttributes(propertiesItem, fileSystemPanel.selected);
        }
        propertiesChoice = null;
        stringItem1 = null;
        propertiesForm = null;
        propertiesItem = null;
        Display.getDisplay(this).setCurrent(getMainMenu());
    }

    /**
     * Compresses or decompresses the marked items of the active pane; a null or empty marked list
     * does nothing.
     */
    private void compressSelected(boolean compress) {
        FtpItem[] items;
        if ((items = fileSystemPanels[fileSystemPanel.selected].getMarkedItems()) == null 
                || items.length == 0) { 
            return; 
        }
        controller.filterItems(compress, items, fileSystemPanel.selected);
    }

    /**
     * Needs a selected item in the active pane and does nothing otherwise.
     */
    public void openFile() {
        if (fileSystemPanels[fileSystemPanel.selected].getSelectedItem() == null) {
            return;
        }
        controller.openItem(fileSystemPanels[fileSystemPanel.selected].getSelectedItem(), fileSystemPanel.selected);
    }

    /**
     * Sets the title, and when secure is false loads the text and shows the editor canvas; when
     * secure is true only the title changes and the screen stays as it is.
     */
    public void showTextEditor(StringBuffer content, String fileName, boolean secure) throws OperationException {
        getTextEditor().title = fileName;
        if (!secure) {
            getTextEditor().setText(content);
            if (!textEditorActive) {
                // On the first showing the viewer becomes the canvas's info panel, and the menu
                // visibility is brought in line with settings.editorMenuShown.
                getTextEditorMenu().setInfoPanel(getTextEditor());
                if (getTextEditorMenu().isMenuShown() != controller.settings.editorMenuShown) {
                    getTextEditorMenu().toggleMenu();
                }
            }
            textEditorActive = true;
            Display.getDisplay(this).setCurrent(getTextEditorMenu());
            sleep(10);
            System.gc();
        }
    }

    /**
     * Pauses the calling thread; an interrupt only ends the pause early.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Drops the viewer and its canvas so the next opening rebuilds them with current settings such
     * as editor landscape mode.
     */
    public void closeTextEditor() {
        textEditorActive = false;
        Display.getDisplay(this).setCurrent(getMainMenu());
        textEditor = null;
        textEditorMenu = null;
    }

    /**
     * Position 0 creates a new connection with the default passive and connection modes; position
     * k loads saved entry k-1. The form is then filled from editedConnection.
     */
    private void fillConnectionForm(int item) {
        if (item == 0) {
            editedConnection = new ConnectionParams();
            editedConnection.passiveMode = controller.settings.defaultPassiveMode;
            editedConnection.connectionMode = ConnectionSettings.defaultConnectionMode;
        } else {
            editedConnection = controller.settings.getEntry(item - 1);
        }
        get_nameTextField().setString(editedConnection.name);
        get_addressText().setString(editedConnection.address);
        get_userText().setString(editedConnection.user);
        get_passwordText().setString(editedConnection.password);
        get_portText().setString(String.valueOf(editedConnection.port));
        get_anonChoice().setSelectedIndex(0, editedConnection.anonymous);
        get_nameTextField().setString(editedConnection.name);
        get_advancedChoiceGroup().setSelectedIndex(0, editedConnection.passiveMode);
        get_advancedChoiceGroup().setSelectedIndex(1, editedConnection.secure);
        // Keeps secureMode equal to the checkbox, so the next itemStateChanged compares against
        // the loaded state.
        secureMode = editedConnection.secure;
        get_advancedChoiceGroup().setSelectedIndex(2, editedConnection.clearData);
        get_advancedChoiceGroup().setSelectedIndex(3, editedConnection.useServerName);
        get_connModeChoiceGroup().setSelectedIndex(editedConnection.connectionMode, true);
    }

    /**
     * Reads the form, stores the connection as a favourite when one is being edited, and rebuilds
     * the connection list either way.
     */
    private void saveConnection() {
        readConnectionForm();
        if (editedConnection != null) {
            controller.setFavorite(editedConnection, false);
        } 
        refreshConnectionList();
    }

    private void deleteConnection() {
        if (editedConnection != null) {
            // The true argument marks removal, where saveConnection passes false; the form itself
            // is not read.
            controller.setFavorite(editedConnection, true);
        }
        refreshConnectionList();
    }

    /**
     * Position 0 is the new-connection label and position k is the name of entry k-1: with two
     * entries the result is the label, then the names of entries 0 and 1.
     */
    private String[] getConnectionNames() {
        ConnectionSettings settings = controller.settings;
        String[] s = new String[settings.entryCount + 1];
        s[0] = "New connection";
        for (int i = 1; i <= settings.entryCount; i++) {
            ConnectionParams ftpFavorite = settings.getEntry(i - 1);
            s[i] = ftpFavorite.name;
        }
        return s;
    }

    /**
     * Builds a fresh list menu and hangs it on entry 1 of the connect submenu; connectionListId
     * must be updated with it or picks from the new list would not match.
     */
    private void refreshConnectionList() {
        String[] s = getConnectionNames();
        PopupMenu conList = new PopupMenu(s, mainMenu, this);
        connectLocalMenu.setSubMenu(conList, 1);
        connectionListId = conList.menuId;
    }

    /**
     * Copies the current settings into the settings form items, creating them if needed.
     */
    private void loadSettingsForm() {
        ConnectionSettings settings = controller.settings;
        
        get_settingsChoiceGroup().setSelectedIndex(0, settings.landscapeMode);
        get_settingsChoiceGroup().setSelectedIndex(1, settings.showHidden);
        get_settingsChoiceGroup().setSelectedIndex(2, settings.defaultPassiveMode);
        get_anonPwdTextField().setString(settings.anonymousPassword);
        get_cacheTextField().setString(String.valueOf(settings.cacheSize));
        get_connectionModeChoiceGroup().setSelectedIndex(ConnectionSettings.defaultConnectionMode, true);
    }

    /**
     * Fills the editor settings form; the encoding group must be empty beforehand, which
     * applyTextEditorSettings ensures by dropping it.
     */
    private void loadTextEditorSettings() {
        String[] encodings = controller.getEncodings();
        int selectedIndex = 0;
        ConnectionSettings settings = controller.settings;
        // Selects the entry that equals settings.encoding: for a list of two encodings where the
        // second matches, index 1 is selected; with no match index 0 stays.
        for (int i = 0; i <= encodings.length - 1; i++) {
            int index = get_encodingChoiceGroup().append(encodings[i], null);
            if (encodings[i].equals(settings.encoding)) {
                selectedIndex = index;
            }
        }
        get_encodingChoiceGroup().setSelectedIndex(selectedIndex, true);
        get_textEditChoiceGroup().setSelectedIndex(0, settings.editorLandscapeMode);
        // Shown in kilobytes: a stored 51200 shows as 50.
        get_maxFileSizeTextField().setString(String.valueOf(controller.settings.maxFileSize / 1024));
    }

    public void pauseApp() {
        // nothing to do here
    }

    /**
     * Only tells the platform the MIDlet is done; destroyApp is not called, which leaves
     * controller untouched where it is null.
     */
    public void dispose() {
        notifyDestroyed();
    }

    /**
     * Called when the MIDlet is destroyed; closes the controller, if one was created.
     *
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {
        // controller is null on devices without file connection support.
        if (controller != null) {
            controller.close();
        }
    }

    /**
     * pane is 0 or 1 and selects the panel that receives the new listing.
     */
    public void refreshFileSystem(int pane, FtpItem[] items, String path) {
        fileSystemPanels[pane].setItems(items, path);
    }

    public void changeDir(String fileName, FileSystemPanel panel) {
        // Maps the panel to its pane index: the first panel is 0 and any other is 1.
        controller.openPathAsync(panel == fileSystemPanels[0] ? 0 : 1, fileName, false);
    }

    public void cdParentDir(FileSystemPanel panel) {
        controller.goUp(panel == fileSystemPanels[0] ? 0 : 1);
    }

    /**
     * Deletes the marked items of the active pane; a null or empty marked list does nothing.
     */
    public final void deleteSelected() {
        FtpItem[] items;
        if ((items = fileSystemPanels[fileSystemPanel.selected].getMarkedItems()) == null || items.length == 0) {
            return;
        }
        controller.deleteItemsAsync(items, fileSystemPanel.selected);
    }

    /**
     * The fatal flag is kept for the OK handler in commandAction, which decides between leaving
     * and returning to a menu.
     */
    public void showError(String msg, boolean fatal) {
        this.fatalError = fatal;
        get_errorAlert().setString(msg);
        // The one-argument form keeps the order of screen changes: in MicroEmulator the two-argument
        // one takes effect at once, before a screen change asked for just earlier. OK decides what
        // comes next either way.
        Display.getDisplay(this).setCurrent(get_errorAlert());
    }

    public void showError(String msg) {
        showError(msg, false);
    }

    /**
     * Reuses one info form for all messages, replacing its title and text.
     */
    public void showInfo(String title, String info) {
        get_infoTextForm().setTitle(title);
        get_infoTextStringItem().setText(info);
        Display.getDisplay(this).setCurrent(get_infoTextForm());
    }

    /**
     * Sets whether the returned adapter allows cancelling; the adapter is shared, so the last
     * caller's choice holds.
     */
    public ProgressView getProgressView(boolean cancellable) {
        ProgressAdapter progressView = getProgress();
        progressView.setCancellable(cancellable);
        return progressView;
    }

    /**
     * Picks a unit by size and truncates, without rounding, to scale decimal places. The
     * thresholds are 1024 for Kb, 1024 times 1000 for Mb and 1024 times a million for Gb: 1500
     * gives 1.46484375 and prints "1.46 Kb", 2048000 gives "2.0 Mb" and 512 gives "512 Bytes".
     */
    private static String formatSize(long value, int scale) {
        String suffix = null;
        double res = value;
        if (value >= (1024 * 1000 * 1000L)) {
            res = (double) value / (1024D * 1000 * 1000);
            suffix = " Gb"; 
        } else if (value >= (1024 * 1000L)) {
            res = (double) value / (1024D * 1000);
            suffix = " Mb"; 
        } else if (value >= 1024L) {
            res = (double) value / 1024D;
            suffix = " Kb"; 
        } else { 
            suffix = " Bytes"; 
        }
        
        String val;
        // Identical string literals are the same instance in Java, so this identity check tells
        // whether the bytes branch was taken.
        if (suffix != " Bytes") {
            val = String.valueOf(res);
            int pointIdx = val.indexOf('.');
            // Cuts only when more than scale digits follow the point, so "2.0" keeps its single
            // digit.
            if ((pointIdx != -1) && (pointIdx + scale + 1 < val.length())) {
                val = val.substring(0, pointIdx + scale + 1);
            }
        } else { 
            val = String.valueOf(value); 
        }
        return val + suffix;
    }

    public void refreshFavorites(int pane) {
        // nothing to do here
    }

    /**
     * Resolves the selected item of the active pane and shows its details. Items with flag 5 get a
     * read-only info screen with owner, group and permissions; the others get the editable
     * properties form.
     */
    public void showProperties() {
        if (fileSystemPanels[fileSystemPanel.selected].getSelectedItem() == null) {
            return;
        }
        FtpItem item = controller.resolveItem(fileSystemPanels[fileSystemPanel.selected].getSelectedItem(), 
                fileSystemPanel.selected);
        long freeSpace = controller.freeSpace(fileSystemPanel.selected);
        propertiesItem = item;
        StringBuffer info = new StringBuffer().append("Name: ").append(item.name).append("\nType: ")
                .append(item.isDirectory() ? "Directory" : "File").append("\nDate: ").append(item.info).append("\nSize: ")
                .append(formatSize(item.size, 2));
        // -1 means no free-space figure, and the line is then left out.
        if (freeSpace != -1L) {
            info.append("\nAvailable: ").append(formatSize(freeSpace, 2));
        }
        if (item.hasFlag((byte) 5)) {
            // Empty owner, group or permission strings are left out of the text.
            if (item.owner.length() != 0) {
                info.append("\nOwner: ").append(item.owner);
            }
            if (item.group.length() != 0) {
                info.append("\nGroup: ").append(item.group);
            }
            if (item.permissions.length() != 0) {
                info.append("\nPermission: ").append(item.permissions);
            }
            showInfo("Properties", info.toString());
        } else {
            get_propertiesString().setText(info.toString());
            get_propertiesChoiceGroup().setSelectedIndex(2, item.hasFlag((byte) 2));
            get_propertiesChoiceGroup().setSelectedIndex(1, item.hasFlag((byte) 1));
            get_propertiesChoiceGroup().setSelectedIndex(0, item.hasFlag((byte) 0));
            Display.getDisplay(this).setCurrent(get_propertiesForm());
        }
    }

    public void showAbout(String text) {
        // Set before the info form appears, so startApp and the OK handler both see the flag.
        aboutFlag = true;
        showInfo("About", text);
    }
    
    private void dismissAbout() {
        // Clears the flag, then asks the controller whether to prompt for registration.
        aboutFlag = false;
        controller.checkRegistrationPrompt();
    }

    /**
     * Removes OK so the message cannot be dismissed, blocks the calling thread for time
     * milliseconds, then restores OK and returns to the current menu.
     */
    public void showNagScreen(String msg, long time) {
        get_infoTextForm().removeCommand(get_okCommand1());
        showInfo("Unregistered", msg);
        sleep(time);
        get_infoTextForm().addCommand(get_okCommand1());
        showCurrentMenu();
    }

    /**
     * Encrypts or decrypts the marked items of the active pane; a null or empty marked list does
     * nothing.
     */
    private void encryptSelected(boolean encrypt) {
        FtpItem[] items;
        if ((items = fileSystemPanels[fileSystemPanel.selected].getMarkedItems()) == null 
                || items.length == 0) { 
            return; 
        }
        controller.cryptItems(encrypt, items, fileSystemPanel.selected);
    }

    /**
     * Blocks until the user answers and returns true when Back was pressed. The password goes into
     * result[0] and, when confirm is true, the repeated one into result[1], so result then needs
     * at least two slots.
     */
    public boolean getPassword(String message, String result[], boolean confirm) {
        get_pwdForm().setTitle(message);
        get_pwdTextField1().setString("");
        TextField confirmField = null;
        if (confirm) {
            confirmField = new TextField("Repeat Password", "", 120, TextField.PASSWORD);
            // The extra field is added to the shared form, which is why the form is discarded
            // below.
            get_pwdForm().append(confirmField);
        }
        Display.getDisplay(this).setCurrent(get_pwdForm());
        System.gc();
        waitForUser();
        showCurrentMenu();
        // Read after waking; the form is still referenced here and dropped only afterwards.
        result[0] = get_pwdTextField1().getString();
        if (confirm) {
            result[1] = confirmField.getString();
        }
        passwordEntryField = null;
        passwordForm = null;
        return cancelled;
    }

    /**
     * Blocks until OK or Back on the confirm alert and returns true for OK.
     */
    public boolean confirm(String text) {
        get_confirmAlert().setString(text);
        Display.getDisplay(this).setCurrent(get_confirmAlert());
        waitForUser();
        showCurrentMenu();
        return confirmed;
    }

    /**
     * Blocks until the user answers and returns the entered text, or null when Back was pressed.
     */
    public String getInputText(String text, String promptText, boolean numeric) {
        get_inputTextBox().setString("");
        int constraints = numeric ? TextField.NUMERIC : TextField.INITIAL_CAPS_SENTENCE;
        // Constraints differ between numeric and text prompts, so a fresh box is created whenever
        // the needed kind changes.
        if (get_inputTextBox().getConstraints() != constraints) {
            inputTextBox = null;
            get_inputTextBox().setConstraints(constraints);
        }
        get_inputTextBox().setTitle(text);
        // Records the size the box really accepts, which the editor's Edit command uses to clip
        // lines.
        maxTextSize = get_inputTextBox().setMaxSize(2500);
        get_inputTextBox().setString(promptText);
        Display.getDisplay(this).setCurrent(get_inputTextBox());
        System.gc();
        waitForUser();
        showCurrentMenu();
        // Read before the box is dropped, so the next prompt starts with a new box.
        String result = cancelled ? null : get_inputTextBox().getString();
        inputTextBox = null;
        return result;
    }

    // blocks the calling thread until a command handler wakes it
    private void waitForUser() {
        // Waits on this object's monitor until answered is set; because notifyWaiter sets the flag
        // under the same lock, an answer given before the wait begins is not lost. Resetting the
        // flag readies it for the next prompt.
        try {
            // The thread that waits for the user's answer.
            waitingThread = Thread.currentThread();
            synchronized (this) {
                while (!answered) {
                    wait();
                }
                answered = false;
            }
            waitingThread = null;
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Sets the flag and wakes one thread waiting in waitForUser; commandAction is its only caller.
     */
    private void notifyWaiter() {
        synchronized (this) {
            answered = true;
            notify();
        }
    }

    /**
     * Shows the editor canvas while the editor is active and the main canvas otherwise.
     */
    private void showCurrentMenu() {
        Display.getDisplay(this).setCurrent(textEditorActive ? getTextEditorMenu() : getMainMenu());
    }
}
