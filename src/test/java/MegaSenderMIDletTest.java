/*
 * Drives the MIDlet through its phonebook screens in a headless MicroEmulator. Helpers fire
 * commands by label through reflection on Displayable, and poll the display until the expected
 * screen is current, because setCurrent need not take effect at once. Tests check the phonebook by
 * rendering its names and numbers as name=number pairs, and check what was saved by building a
 * second Phonebook on the same MIDlet, which reads the record stores back.
 */
import java.lang.reflect.Method;
import javax.microedition.lcdui.*;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** Each use of the phonebook, on the MIDlet started anew in MicroEmulator with empty record stores. */
public class MegaSenderMIDletTest
{
    private MegaSenderMIDlet midlet;
    private Phonebook book;
    private List menu;
    private MegaSenderMIDlet.detailFields detail;

    @Before
    public void start()
    {
        // The "--rms memory" option keeps record stores in memory, and this is what gives each
        // test empty stores.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MegaSenderMIDlet"});
        midlet = (MegaSenderMIDlet) MIDletBridge.getCurrentMIDlet();
        book = MegaSenderMIDlet.phonebookList(midlet);
        menu = MegaSenderMIDlet.listScreen(midlet);
        detail = MegaSenderMIDlet.detailForm(midlet);
    }

    /** The screen shown, polled until it is the wanted one or of the wanted class. */
    private Displayable shown(Object want) throws Exception
    {
        Displayable current = null;
        // Stops when the current screen is the wanted object or, if a Class is passed, is exactly
        // that class, so subclasses do not match; after 100 reads, about two seconds, it returns
        // whatever is shown so that the caller's assertion reports it.
        for (int i = 0; i < 100 && current != want && (current == null || current.getClass() != want); i++) {
            Thread.sleep(i == 0 ? 0 : 20);
            current = MegaSenderMIDlet.display(midlet).getCurrent();
        }
        return current;
    }

    /** Sends the screen's command with this label (null: the select key) to its listener. */
    private static void press(Displayable screen, String label) throws Exception
    {
        // Both methods are non-public on Displayable, so setAccessible is used to read the
        // screen's command vector and listener directly, without going through the device UI.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // When no command has the label, SELECT_COMMAND is sent; a null label never matches
        // because equals(null) is false, and if two commands share a label the last one wins.
        Command command = List.SELECT_COMMAND;
        for (Object c : (java.util.Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) command = (Command) c;
        }
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    private void choose(int row, String label) throws Exception
    {
        // The row is selected first so that the command that follows acts on it.
        book.setSelectedIndex(row, true);
        press(book, label);
    }

    private Form form(String label) throws Exception
    {
        press(book, label);
        // This waits for any screen of exact class Form rather than a particular instance.
        return (Form) shown(Form.class);
    }

    private static String fields(Form form)
    {
        // Assumes the first two items are the name and number text fields, in that order.
        return ((TextField) form.get(0)).getString() + "," + ((TextField) form.get(1)).getString();
    }

    private void add(String name, String number) throws Exception
    {
        Form form = form("New");
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(number);
        press(form, "Save");
    }

    private static String rows(Phonebook list)
    {
        String rows = "";
        // Both lists are read at the same index, so the output shows whether they stayed aligned;
        // row 0 has an empty number and renders as "Menu=;".
        for (int i = 0; i < list.size(); i++) rows += list.getString(i) + "=" + list.numbersList.getString(i) + ";";
        return rows;
    }

    @Test
    public void startShowsMenuThatOpensPhonebookAndExits() throws Exception
    {
        assertSame(menu, shown(menu));
        // A fresh phonebook holds only row 0, named Menu, with an empty number.
        assertEquals("Menu=;", rows(book));
        press(menu, null);
        assertSame(book, shown(book));
        // Exit calls notifyDestroyed, so the bridge no longer reports this MIDlet as current.
        press(menu, "Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void addAppendsToBothListsAndResetsForm() throws Exception
    {
        // The New form starts with an empty name and the prefix +7, and must look the same after
        // saves.
        assertEquals(",+7", fields(form("New")));
        add("Anna", "+71");
        add("Boris", "+72");
        assertSame(book, shown(book));
        assertEquals("Menu=;Anna=+71;Boris=+72;", rows(book));
        assertEquals(",+7", fields(form("New")));
    }

    @Test
    public void editReplacesSelectedRowButNotRowZero() throws Exception
    {
        add("Anna", "+71");
        add("Boris", "+72");
        book.setSelectedIndex(1, true);
        Form form = form("Edit");
        assertEquals("Anna,+71", fields(form));
        ((TextField) form.get(0)).setString("Ann");
        press(form, "Save");
        // Edit with row 0 selected must leave row 0 as it is.
        choose(0, "Edit");
        add("Clara", "+73");
        assertEquals("Menu=;Ann=+71;Boris=+72;Clara=+73;", rows(book));
    }

    @Test
    public void deleteRemovesRowFromBothListsButNotRowZero() throws Exception
    {
        add("Anna", "+71");
        add("Boris", "+72");
        add("Clara", "+73");
        // Deleting row 0 is refused, so row 2 is still Boris when it is deleted.
        choose(0, "Delete");
        choose(2, "Delete");
        assertEquals("Menu=;Anna=+71;Clara=+73;", rows(book));
    }

    @Test
    public void sortOrdersNamesWithTheirNumbersAfterRowZero() throws Exception
    {
        add("Zoe", "+73");
        add("Boris", "+72");
        add("Anna", "+71");
        // Each number moves with its name; Zoe, added first with +73, ends last and still has +73.
        press(book, "Sort");
        assertEquals("Menu=;Anna=+71;Boris=+72;Zoe=+73;", rows(book));
    }

    @Test
    public void cancelEndsEditAndKeepsPendingSave() throws Exception
    {
        add("Anna", "+71");
        add("Boris", "+72");
        book.setSelectedIndex(1, true);
        press(form("Edit"), "Cancel");
        assertSame(book, shown(book));
        Form form = form("New");
        assertEquals(",+7", fields(form));
        press(form, "Cancel");
        press(book, "Menu");
        // A second Phonebook reads the stores, so this shows that Menu saved both adds after the
        // two cancels.
        assertEquals("Menu=;Anna=+71;Boris=+72;", rows(new Phonebook(midlet)));
        add("Clara", "+73");
        assertEquals("Menu=;Anna=+71;Boris=+72;Clara=+73;", rows(book));
    }

    @Test
    public void openingRowSavesStoresThatReadBackInOrder() throws Exception
    {
        // A non-Latin name and an empty name check that storage keeps any text and names of zero
        // length.
        add("\u0418\u0432\u0430\u043d", "+71");
        add("", "+72");
        add("Anna", "+73");
        // Opening row 1 with the select key saves, and the stores read back in insertion order.
        choose(1, null);
        assertEquals("Menu=;\u0418\u0432\u0430\u043d=+71;=+72;Anna=+73;", rows(new Phonebook(midlet)));
    }

    @Test
    public void openShowsRowOnDetailFormAndRowZeroOrBackShowsMenu() throws Exception
    {
        add("Anna", "+71");
        add("Boris", "+72");
        // Select on row 2 should show that row's name and number on the detail form.
        choose(2, "Select");
        assertSame(detail, shown(detail));
        assertEquals("Boris,+72", MegaSenderMIDlet.detailFields.nameFieldOf(detail).getText() + ","
                + MegaSenderMIDlet.detailFields.numberFieldOf(detail).getString());
        // Back on the detail form goes to the phonebook's listener, which shows the main menu.
        press(detail, "Back");
        assertSame(menu, shown(menu));
        choose(0, null);
        assertSame(menu, shown(menu));
    }

    @Test
    public void numberEditShowsNameOfFirstRowWithIt() throws Exception
    {
        add("Anna", "+71");
        add("Clara", "+71");
        TextField number = MegaSenderMIDlet.detailFields.numberFieldOf(detail);
        number.setString("+71");
        // In MIDP, setString does not notify item listeners, so the test calls itemStateChanged
        // itself.
        detail.itemStateChanged(number);
        assertEquals("Anna", MegaSenderMIDlet.detailFields.nameFieldOf(detail).getText());
        number.setString("+79");
        detail.itemStateChanged(number);
        // A number that matches no row clears the name.
        assertEquals("", MegaSenderMIDlet.detailFields.nameFieldOf(detail).getText());
    }

    @Test
    public void menuSavesPendingChangeAndShowsMainMenu() throws Exception
    {
        add("Anna", "+71");
        press(book, "Menu");
        assertSame(menu, shown(menu));
        // Menu saves the pending add before it shows the main menu.
        assertEquals("Menu=;Anna=+71;", rows(new Phonebook(midlet)));
    }
}
