package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Manages soft-key command buttons for a Displayable.
 * Handles left (priority 0) and right (priority 1) command pairs.
 */
public final class CommandBar {

    private Displayable display;
    /**
     * The cache is static and shared by every bar, which is why obtainCommand is synchronized.
     */
    private static final Vector commandCache = new Vector(8);

    public Command leftCommand;
    public Command rightCommand;

    /** Creates a command bar attached to the given Displayable. */
    public CommandBar(Displayable display) {
        this.display = display;
        setLabels("    ", "    ");
    }

    /** Sets left label, keeping right unchanged. */
    public final void setLeftLabel(String label) {
        String right = null;
        if (rightCommand != null) {
            right = rightCommand.getLabel();
        }
        setLabels(label, right);
    }

    /** Sets right label, keeping left unchanged. */
    public final void setRightLabel(String label) {
        String left = null;
        if (leftCommand != null) {
            left = leftCommand.getLabel();
        }
        setLabels(left, label);
    }

    /** Sets both command labels, creating or reusing Command objects. */
    public final void setLabels(String left, String right) {
        // A null label becomes four spaces, so both soft keys always carry a command.
        if (left == null) left = "    ";
        if (right == null) right = "    ";

        Command newLeft = obtainCommand(left, 0);
        Command newRight = obtainCommand(right, 1);

        // This identity test works because obtainCommand hands back the same cached instance for
        // an equal label and priority. An unchanged pair then causes no remove or add.
        if (leftCommand == newLeft && rightCommand == newRight) {
            return;
        }

        if (leftCommand == newLeft && rightCommand != newRight) {
            display.removeCommand(rightCommand);
        } else {
            // Left is re-added before right, so the left command always precedes the right one in
            // add order. The first call has nothing to remove, and MicroEmulator's removeCommand
            // throws on null.
            if (leftCommand != null) {
                display.removeCommand(rightCommand);
                display.removeCommand(leftCommand);
            }
            display.addCommand(newLeft);
        }
        display.addCommand(newRight);

        leftCommand = newLeft;
        rightCommand = newRight;
    }

    /**
     * Gets or creates a Command with the given label and priority.
     * Keeps up to 8 cached commands; the oldest is dropped when full.
     */
    private static synchronized Command obtainCommand(String label, int priority) {
        for (int i = 0; i < commandCache.size(); i++) {
            Command cmd = (Command) commandCache.elementAt(i);
            if (cmd.getLabel().equals(label) && cmd.getPriority() == priority) {
                return cmd;
            }
        }

        Command newCmd = new Command(label, Command.SCREEN, priority);

        // The cache holds at most 8 commands. An evicted command still shown elsewhere is not
        // found again, so the same label later yields a new instance that identity treats as a
        // change.
        if (commandCache.size() < 8) {
            commandCache.addElement(newCmd);
        } else {
            // Remove oldest entry
            commandCache.removeElementAt(0);
            commandCache.addElement(newCmd);
        }
        return newCmd;
    }
}
