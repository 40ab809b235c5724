/*
 * Entry point of the application: the first startApp builds and shows a setup form with a
 * multi-select list of extra cars, an interactive 0 to 12 gauge for physics CPU time and a
 * single-box AI option. Choosing OK creates a RaceCanvas and starts it with this MIDlet, whose
 * form items are public fields; Cancel ends the application. Later startApp calls resume the game,
 * and pauseApp and destroyApp forward pause and stop once a game exists.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class WeekendRacer extends MIDlet implements CommandListener {
    /**
     * Stays null until OK is chosen; the lifecycle methods check it before forwarding.
     */
    public RaceCanvas game = null;

    /**
     * Built once; a non-null form marks later startApp calls as resumes.
     */
    private Form form = null;
    /**
     * MULTIPLE mode, so any number of extra cars, including none, can be selected.
     */
    public ChoiceGroup carChoices = null;
    public ChoiceGroup aiChoice = null;
    public Gauge cpuGauge = null;

    protected void startApp() throws MIDletStateChangeException {
        Display display = null;

        // The platform calls startApp on first start and again after each pause, and only the
        // first call finds form null.
        if (form == null) {
            // car choices
            carChoices = new ChoiceGroup("", Choice.MULTIPLE);
            carChoices.append("Nexus", null);
            carChoices.append("Kadillac", null);
            carChoices.append("BWM", null);
            carChoices.append("Nizzan", null);
            carChoices.append("Matsubishi", null);
            carChoices.append("Escapade", null);
            carChoices.append("Bontiac", null);
            carChoices.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            carChoices.setPreferredSize(80, 120);

            // CPU gauge
            cpuGauge = new Gauge(null, true, 12, 0);
            cpuGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            cpuGauge.setPreferredSize(75, 8);

            // info form
            form = new Form("");
            form.append(new Spacer(666, 14));
            StringItem stringItem = new StringItem(null, "WEEKEND RACER DEMO");
            stringItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            stringItem = new StringItem(null, "Copyright (c) 2007");
            stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            stringItem = new StringItem(null, "Alex Example");
            stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            stringItem = new StringItem(null, "All Rights Reserved");
            stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            form.append(new Spacer(666, 12));
            stringItem = new StringItem(null, "Welcome to the beta test drive. You will be driving the Xaguar. Select any additional cars to load:");
            stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            form.append(carChoices);
            form.append(new Spacer(666, 12));
            stringItem = new StringItem(null, "Select how much additional CPU time will be given to the physics engine. Higher values will improve the accuracy of the simulation but will lower the graphics frame rate.");
            stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            form.append(new Spacer(666, 6));
            form.append(cpuGauge);
            form.append(new Spacer(666, 12));
            // A MULTIPLE group with a single entry works as one checkbox.
            aiChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            aiChoice.append("non-interactive", null);
            aiChoice.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            aiChoice.setPreferredSize(120, 30);
            stringItem = new StringItem(null, "If you want the AI to also drive the Xaguar, select this option:");
            stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            form.append(stringItem);
            form.append(new Spacer(666, 6));
            form.append(aiChoice);
            form.append(new Spacer(666, 12));

            // create and attach commands
            Command cmd = new Command("OK", Command.OK, 1);
            form.addCommand(cmd);
            cmd = new Command("Cancel", Command.EXIT, 1);
            form.addCommand(cmd);
            form.setCommandListener(this);

            display = Display.getDisplay(this);
            // The form is shown only on the first start; on resume the current screen is left as
            // it is.
            display.setCurrent(form);
        } else if (game != null) {
            // If the app is paused while the form is still showing, there is no game yet and
            // nothing is resumed.
            game.resume();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (game != null) {
            game.stop();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            // notifyDestroyed ends the MIDlet without the platform calling destroyApp, so
            // game.stop does not run on this path.
            notifyDestroyed();
        } else {
            // create the game and start it
            game = new RaceCanvas();
            game.start(this);
        }
    }
}
