/*
 * Shows a phone book as a MIDP implicit list of names, with a second list, numbersList, holding
 * each name's number at the same index; row 0 of both is the "Menu" entry. The constructor fills
 * both lists from the "phonebook" and "numbers" record stores. New, Edit, Sort, Save and Delete
 * change the lists in memory and set the dirty flag. Choosing Menu or selecting a row then calls
 * saveRecords, which rewrites both stores from the lists. One entry form serves both New and Edit;
 * the editing flag decides whether Save appends a contact or overwrites the selected one.
 */
import java.io.UnsupportedEncodingException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Each index i of this list and of numbersList must refer to the same contact, so every insert,
 * move or delete is applied to both lists at the same index.
 */
class Phonebook extends List implements CommandListener
{
    
    private Command newCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command saveCommand;

    
    private Form entryForm;
    /**
     * Set by New, Sort, Save and Delete, and checked by the Menu and select commands to decide
     * whether saveRecords runs.
     */
    private boolean dirty;
    /**
     * True from Edit until Save or Cancel, so that Save overwrites the selected row instead of
     * appending a new one.
     */
    private boolean editing;
    List numbersList;
    private TextField nameField;
    private TextField numberField;
    

    private MegaSenderMIDlet midlet;
    
    /** Makes the screens and reads the stored phonebook back, names as encodeString wrote them. */
    Phonebook (MegaSenderMIDlet midlet)
    {
        super ("Phonebook", List.IMPLICIT);
        this.midlet = midlet;
        append ("Menu", null);
        numbersList = new List ("Numbers", List.IMPLICIT);
        numbersList.append ("", null);
        newCommand = new Command ("New", Command.SCREEN, 1);
        editCommand = new Command ("Edit", Command.SCREEN, 2);
        deleteCommand = new Command ("Delete", Command.SCREEN, 3);
        saveCommand = new Command ("Save", Command.OK, 1);
        nameField = new TextField ("Name", "", 40, TextField.ANY);
        // The field starts at "+7", and Save and Cancel put that prefix back.
        numberField = new TextField ("Number", "+7", 20, TextField.PHONENUMBER);
        entryForm = new Form ("Contact");
        entryForm.append (nameField);
        entryForm.append (numberField);
        entryForm.addCommand (saveCommand);
        entryForm.addCommand (MegaSenderMIDlet.cancelCommand (midlet));
        entryForm.setCommandListener (this);
        addCommand (newCommand);
        addCommand (editCommand);
        addCommand (deleteCommand);
        addCommand (MegaSenderMIDlet.sortCommand (midlet));
        addCommand (MegaSenderMIDlet.selectCommand (midlet));
        addCommand (MegaSenderMIDlet.menuCommand (midlet));
        setCommandListener (this);
        try
        {
            // Opening with false throws RecordStoreNotFoundException when the store doesn't exist
            // yet, for example on first run; the catch below logs it and the list keeps only its
            // Menu row.
            RecordStore names = RecordStore.openRecordStore ("phonebook", false);
            RecordStore numbers = RecordStore.openRecordStore ("numbers", false);
            // Record ids run 1..n in list order; a zero-length record is read as null.
            for ( int i = 1; i <= names.getNumRecords (); i ++ )
            {
                byte[] b = names.getRecord (i);
                append (b == null ? "" : new String (b, "UTF-8"), null);
                b = numbers.getRecord (i);
                // Numbers are decoded with the platform default charset, whereas names are decoded
                // as UTF-8.
                numbersList.append (b == null ? "" : new String (b), null);
            }
            names.closeRecordStore ();
            numbers.closeRecordStore ();
        }
        catch (RecordStoreException E)
        {
            System.out.println("Error loading phonebook: "+E.toString());
        }
        catch (UnsupportedEncodingException E)
        {
            System.out.println("Error loading phonebook: "+E.toString());
        }
    }

    void saveRecords()
   {
      try
      {
          // Both stores are deleted before writing so that new record ids start again at 1 and
          // match list indexes, as the constructor expects; a missing store only logs the
          // exception.
          RecordStore.deleteRecordStore("phonebook");
      }
      catch (RecordStoreException E){
        System.out.println("Error deleteRecordStore phonebook: "+E.toString());
      }
      
      try
      {
          RecordStore.deleteRecordStore("numbers");
      }
      catch (RecordStoreException E){
        System.out.println("Error deleteRecordStore numbers: "+E.toString());
      } 
      
      
      byte[] b = null;
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore ("phonebook", true);
         // size counts the Menu row at index 0, so the loops start at 1 and write size-1 records;
         // Menu plus 3 contacts gives size 4 and records 1 to 3.
         int size = size ();
         for ( int i = 1; i < size; i ++ )
         {
             b = midlet.encodeString(getString (i)); 
            rs.addRecord (b, 0, b.length);
         }
         rs.closeRecordStore ();
         
          rs = RecordStore.openRecordStore ("numbers", true);
         for ( int i = 1; i < size; i ++ )
         {
             b = numbersList.getString (i).getBytes();
          
            // An empty number gives a zero-length record, which the constructor reads back as "".
            rs.addRecord (b, 0, b.length);
         }
         rs.closeRecordStore ();
      }
      catch (RecordStoreNotFoundException E)
      {
        System.out.println("Error saving phonebook: "+E.toString());
      }
      catch (RecordStoreNotOpenException E)
      {
        System.out.println("Error saving phonebook: "+E.toString());
      }

      catch (RecordStoreException E)
      {
        System.out.println("Error saving phonebook: "+E.toString());
      }
      catch (NullPointerException E)
      {
        System.out.println("Error saving phonebook: "+E.toString());
      }
      finally
      {
        // Closes a store a failed write left open; one closed already throws and is passed over.
        try { if (rs != null) rs.closeRecordStore (); } catch (RecordStoreException E) {}
      }
   }

    public void commandAction (Command comm, Displayable disp )
  {
      // The commands are tested in separate ifs rather than else-ifs, so every branch compares
      // against the same command; Back and Exit leave without saving.
      if(comm == MegaSenderMIDlet.backCommand(midlet) ||  comm==MegaSenderMIDlet.exitCommand(midlet) ){ 
          midlet.showMenu();
      }
        if(comm== MegaSenderMIDlet.menuCommand(midlet)){
                // Pending changes are written only on this path and on selection, not on Back or
                // Exit.
                if(dirty) saveRecords();
                
                MegaSenderMIDlet.display(midlet).setCurrent(MegaSenderMIDlet.listScreen(midlet));
        }
        
           if ( comm == MegaSenderMIDlet.cancelCommand(midlet))
            {
               // Ends an edit and resets the form as Save does; a pending save is kept.
               editing = false;
               nameField.setString ("");
               numberField.setString ("+7");
               MegaSenderMIDlet.display(midlet).setCurrent(this);
            }
           
      if( comm == newCommand   )
      {
        // dirty is set on opening the form, so a later Cancel still leads to a rewrite of the
        // stores.
        dirty = true;
        MegaSenderMIDlet.display(midlet).setCurrent (entryForm);
      }
      
      if(comm == MegaSenderMIDlet.sortCommand(midlet))
      {
        dirty = true;
        int size = size ();
        boolean more;
        // bubble sort by name from index 1 on, moving the numbers along with their names
        do
        {
           more = false;
           // Starting at 2 compares the pairs (1,2) to (size-2,size-1), so Menu stays at 0. With
           // "b","a" at rows 1 and 2, the first pass swaps them and their numbers and sets more;
           // the second pass swaps nothing and the loop ends. compareTo orders by UTF-16 code
           // unit, so "Z" sorts before "a".
           for ( int i = 2; i < size; i ++ )
           {
              String nameA = getString (i - 1);
              String nameB = getString (i);
              if ( nameA.compareTo (nameB) > 0 )
              {
                 set (i - 1, nameB, null);
                 set (i, nameA, null);
                 String num = numbersList.getString (i - 1);
                 numbersList.set (i - 1, numbersList.getString (i), null);
                 numbersList.set (i, num, null);
                 more = true;
              }
           }
        }
        while ( more );
      }
      
      if(  comm == editCommand  )
     {
        // -1 means nothing is selected, and row 0 is the Menu entry, which can't be edited.
        if ( getSelectedIndex () != -1 && getSelectedIndex () != 0 )
        {
           editing = true;
           nameField.setString (getString (getSelectedIndex ()));
           numberField.setString (numbersList.getString (getSelectedIndex ()));
           MegaSenderMIDlet.display(midlet).setCurrent (entryForm);
        }
     }
     
      if( comm == saveCommand  )
      {

        dirty = true;

        if ( editing ) {
          // Writes to the row selected at Save time, which is the row Edit loaded unless the
          // selection changed in between.
          set (getSelectedIndex (), nameField.getString (), null);
          numbersList.set (getSelectedIndex (), numberField.getString (), null);
          editing = false;
        }
        else
        {
          append (nameField.getString (), null);
          numbersList.append (numberField.getString (), null);
        }
        nameField.setString ("");
        numberField.setString ("+7");
        MegaSenderMIDlet.display(midlet).setCurrent (this);
      }
      
      // An IMPLICIT list fires List.SELECT_COMMAND when an item is activated; the explicit select
      // command is handled the same way.
      if(comm==List.SELECT_COMMAND ||  comm== MegaSenderMIDlet.selectCommand(midlet))
      {
         if (getSelectedIndex ()  != -1 )
         {
             if(dirty) {
                   saveRecords();
             }
             
         // Row 0 goes to the list screen; any other row copies its name and number into the detail
         // form.
         if(getSelectedIndex()==0)  MegaSenderMIDlet.display(midlet).setCurrent(MegaSenderMIDlet.listScreen(midlet));  else{
       MegaSenderMIDlet.detailFields.nameFieldOf(MegaSenderMIDlet.detailForm(midlet)).setText(getString(getSelectedIndex()));
            MegaSenderMIDlet.detailFields.numberFieldOf(MegaSenderMIDlet.detailForm(midlet)).setString(numbersList.getString(getSelectedIndex())); 
              // Called directly because MIDP doesn't notify item state listeners of changes made
              // by setString.
              MegaSenderMIDlet.detailForm(midlet).itemStateChanged(MegaSenderMIDlet.detailFields.numberFieldOf(MegaSenderMIDlet.detailForm(midlet))); 
            MegaSenderMIDlet.display(midlet).setCurrent(MegaSenderMIDlet.detailForm(midlet));
     }
        }
      }
      
      if( comm == deleteCommand )
      {
        if ( getSelectedIndex () != -1 && getSelectedIndex () != 0 )
        {
          dirty = true;
          int index = getSelectedIndex ();
          // The same index is removed from both lists to keep them aligned; row 0 is excluded by
          // the guard above.
          delete ( index );
          numbersList.delete ( index );
        }
      }
  }
}
