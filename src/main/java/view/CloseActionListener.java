/*
 * Forwards the close button's action event to the owning WarningFrame through its
 * invokeCloseAction hook, which disposes the window and exits.
 */
package view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseActionListener implements ActionListener
{
	final WarningFrame owner;

    CloseActionListener(WarningFrame owner)
    {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
        WarningFrame.invokeCloseAction(owner, event);
    }
}
