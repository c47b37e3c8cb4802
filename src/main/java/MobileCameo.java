/*
 * Drives the MIDlet's screens: startApp builds the commands, an options form with an exclusive
 * Auto/Manual choice, a searching form and an implicit main menu, then shows the menu.
 * commandAction routes the commands from these screens and from the search form. Choosing Search
 * builds a fresh search form with a place field. The Search command shows the searching form and
 * starts a SearchWorker thread with the entered text and page 1. Cancel returns to the search form
 * and cancels the current worker, and Back returns to the main menu; the worker itself reads and
 * replaces public fields such as resultList, linkMap, searchForm and searchWorker.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MobileCameo extends MIDlet implements CommandListener {

    /**
     * Assigned in startApp, so commandAction depends on startApp having run first.
     */
    public Display display = null;

    public Form searchForm = null;
    public Form searchingForm = null;
    public SearchWorker searchWorker = null;
    
    
    /**
     * One backCommand instance is added to both the options form and the search form, so a single
     * identity check in commandAction handles both.
     */
    private Command exitCommand,
                    searchCommand,
                    cancelCommand,
                    backCommand;
                    
    public TextField placeField = null;
    public List resultList= null;
    public List mainMenu = null;
    public ChoiceGroup refreshChoice;
    public Form optionsForm;
    
    /**
     * Filled by SearchWorker with the result list's indexes, as strings, as keys.
     */
    public Hashtable linkMap;
    
    public String version = "v1.0";
    
    public void startApp() {
        display = Display.getDisplay(this);
        
        //create our commands
        exitCommand = new Command("Exit", Command.EXIT, 0);
        searchCommand = new Command("Search",Command.SCREEN,0);
        cancelCommand = new Command("Cancel",Command.CANCEL,0);
        backCommand = new Command("Back",Command.CANCEL,0);
        
        
//      OPTIONS FORM
        
        //create options form
        optionsForm = new Form("Options");
        String[] refreshItems = new String[]{"Auto","Manual"};
        // Index 0 is Auto and 1 is Manual; the shown code only prints the selection.
        refreshChoice = new ChoiceGroup("Image Refreshing", ChoiceGroup.EXCLUSIVE,refreshItems,null);
        optionsForm.append(refreshChoice);
        optionsForm.addCommand(backCommand);
        
        //set options form's command listener
        optionsForm.setCommandListener(this);
        
//      SEARCHING FORM
        
        //create searching form
        searchingForm = new Form("Searching...");
        searchingForm.addCommand(cancelCommand);

        //set searching form's command listener
        searchingForm.setCommandListener(this);
      

//      MAIN MENU LIST
        
        //create main menu
        String[] mainMenuItems = new String[]{"Search","Options"};
        mainMenu = new List("Main Menu",List.IMPLICIT,mainMenuItems,null);

        //set main menu list command listener
        mainMenu.setCommandListener(this);

        //exit command
        mainMenu.addCommand(exitCommand);
        
        
        
    
        display.setCurrent(mainMenu);
    }

//HANDLE COMMANDS
    public void commandAction(Command command,Displayable displayable){
        
        System.out.println("command:"+command.getCommandType());

        // Branches on the screen now shown, not on the displayable argument; every screen other than the
        // main menu falls to the else branch.
        if(Display.getDisplay(this).getCurrent() == mainMenu){
            
            
            //user selected a menu item
            if(command == exitCommand){
              // The menu is IMPLICIT, so picking an item sends the list's select command rather
              // than exitCommand, and the selected index then decides the screen.
              notifyDestroyed();
            }else if(mainMenu.getSelectedIndex()==0){
              
                    System.out.println(refreshChoice.getSelectedIndex());
                    
                    // A new form and field are built on every Search pick, so earlier text is
                    // discarded and placeField always belongs to the form being shown.
                    searchForm = new Form("MobileCameo "+version);
                    placeField = new TextField("Enter a place:","",100,TextField.ANY);
            
                    searchForm.append(placeField);
            
                    searchForm.addCommand(backCommand);
                    searchForm.addCommand(searchCommand);
                
                    searchForm.setCommandListener(this);
                    
                    display.setCurrent(searchForm);
            
                
            }else{
                Display.getDisplay(this).setCurrent(optionsForm);
            }
        }else{
            
            if(command == exitCommand){
                notifyDestroyed();
            }else if(command == searchCommand){
                display.setCurrent(searchingForm);
                // Each Search press replaces searchWorker; later pages are started by the worker's
                // own Next Page command.
                searchWorker = new SearchWorker(this, placeField.getString(),1);
                searchWorker.start();
            }else if(command == cancelCommand){
                // The search form is shown before the worker is cancelled; searchWorker may
                // already have finished, and cancel is still called on it.
                display.setCurrent(searchForm);
                if(searchWorker!=null){
                    searchWorker.cancel();
                }    
            }else if(command == backCommand){
                // Reached from both the options form and the search form, since they share this
                // command.
                display.setCurrent(mainMenu);
            }    
        }    
    }


    /**
     * Both lifecycle callbacks are empty, so pausing or destroying keeps no state and stops no
     * worker.
     */
    public void pauseApp(){}
    public void destroyApp(boolean unconditional){}
    
}
