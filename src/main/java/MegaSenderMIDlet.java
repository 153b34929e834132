/*
 * Runs a phonebook application whose main menu opens a phonebook list, with a contact form that
 * looks names up by number. startApp builds the menu, the phonebook and the detail form once, in
 * that order, and every start or resume then shows the menu. The MIDlet handles the menu's own
 * commands, while other classes in the package reach its commands and screens through static
 * accessors. The detail form reads the phonebook's rows and its numbersList at the same index to
 * pair each name with its number.
 */
import java.io.UnsupportedEncodingException;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

/** Starts on the main menu; owns the screens and commands that the phonebook reaches. */
public class MegaSenderMIDlet extends MIDlet implements CommandListener
{
    private Command backCommand = new Command ("Back", Command.BACK, 1);
    private Command exitCommand = new Command ("Exit", Command.EXIT, 1);
    private Command menuCommand = new Command ("Menu", Command.SCREEN, 1);
    private Command cancelCommand = new Command ("Cancel", Command.CANCEL, 1);
    /**
     * Priority 2 ranks Sort below Menu, which is the other SCREEN command and has priority 1, when
     * the device orders its commands.
     */
    private Command sortCommand = new Command ("Sort", Command.SCREEN, 2);
    private Command selectCommand = new Command ("Select", Command.ITEM, 1);

    private Display display;
    private List listScreen;
    private Phonebook phonebookList;
    private detailFields detailForm;

    /**
     * These static accessors take the MIDlet as an argument and expose its private commands and
     * screens to other classes in the package.
     */
    static Command backCommand (MegaSenderMIDlet m) { return m.backCommand; }
    static Command exitCommand (MegaSenderMIDlet m) { return m.exitCommand; }
    static Command menuCommand (MegaSenderMIDlet m) { return m.menuCommand; }
    static Command cancelCommand (MegaSenderMIDlet m) { return m.cancelCommand; }
    static Command sortCommand (MegaSenderMIDlet m) { return m.sortCommand; }
    static Command selectCommand (MegaSenderMIDlet m) { return m.selectCommand; }
    static Display display (MegaSenderMIDlet m) { return m.display; }
    static Phonebook phonebookList (MegaSenderMIDlet m) { return m.phonebookList; }
    static List listScreen (MegaSenderMIDlet m) { return m.listScreen; }
    static detailFields detailForm (MegaSenderMIDlet m) { return m.detailForm; }

    protected void startApp ()
    {
        // The screens are made once; a resume only shows the menu again.
        if ( display == null )
        {
            display = Display.getDisplay (this);
            listScreen = new List ("Menu", List.IMPLICIT);
            listScreen.append ("Phonebook", null);
            listScreen.addCommand (exitCommand);
            listScreen.setCommandListener (this);
            // The phonebook must exist before detailFields is built, because that constructor
            // installs midlet.phonebookList as the form's command listener; swapping these lines
            // would leave the form with no listener.
            phonebookList = new Phonebook (this);
            detailForm = new detailFields (this);
        }
        showMenu ();
    }

    protected void pauseApp () { }

    protected void destroyApp (boolean unconditional) { }

    void showMenu ()
    {
        display.setCurrent (listScreen);
    }

    /** Names are stored as UTF-8, so that any alphabet comes back whole. */
    byte[] encodeString (String s)
    {
        try
        {
            return s.getBytes ("UTF-8");
        }
        catch (UnsupportedEncodingException E)
        {
            // If the runtime lacks UTF-8, the platform default encoding is used, so bytes saved
            // that way need not decode as UTF-8 later.
            return s.getBytes ();
        }
    }

    public void commandAction (Command comm, Displayable disp)
    {
        // The menu list has only one entry, so any selection opens the phonebook; neither the row
        // nor the sending screen is checked.
        if ( comm == List.SELECT_COMMAND )
        {
            display.setCurrent (phonebookList);
        }
        if ( comm == exitCommand )
        {
            // destroyApp is called by hand because notifyDestroyed tells the application manager
            // that the MIDlet is already destroyed, and the manager does not call destroyApp after
            // it.
            destroyApp (true);
            notifyDestroyed ();
        }
    }

    /** Contact detail form: a number and the name of the first phonebook row that has it. */
    static class detailFields extends Form implements ItemStateListener
    {
        private MegaSenderMIDlet midlet;
        private StringItem nameItem = new StringItem ("Name: ", "");
        /**
         * Takes at most 20 characters, and the PHONENUMBER constraint limits input to phone-number
         * characters.
         */
        private TextField numberField = new TextField ("Number", "", 20, TextField.PHONENUMBER);

        detailFields (MegaSenderMIDlet midlet)
        {
            super ("Contact");
            this.midlet = midlet;
            append (nameItem);
            append (numberField);
            addCommand (midlet.backCommand);
            // Back is handled by the phonebook, which shows the main menu.
            setCommandListener (midlet.phonebookList);
            setItemStateListener (this);
        }

        static StringItem nameFieldOf (detailFields form) { return form.nameItem; }
        static TextField numberFieldOf (detailFields form) { return form.numberField; }

        /**
         * The scan starts at row 1 so row 0 is never matched, compares each stored number with the
         * field text by exact equality, and breaks at the first hit; with rows Anna=+71 and
         * Clara=+71, typing +71 shows Anna.
         */
        public void itemStateChanged (Item item)
        {
            if ( item == numberField )
            {
                String name = "";
                Phonebook phonebook = midlet.phonebookList;
                for ( int i = 1; i < phonebook.size (); i ++ )
                {
                    if ( phonebook.numbersList.getString (i).equals (numberField.getString ()) )
                    {
                        name = phonebook.getString (i);
                        break;
                    }
                }
                // Setting an empty name when nothing matches keeps a name found for an earlier
                // number from staying on screen.
                nameItem.setText (name);
            }
        }
    }
}
