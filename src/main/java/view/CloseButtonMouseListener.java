/*
 * Swaps the close button's icon on hover by forwarding mouse enter and exit events to the owning
 * WarningFrame, which shows the highlighted icon on enter and restores the normal one on exit.
 */
package view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CloseButtonMouseListener extends MouseAdapter
{
	final WarningFrame owner;
	
	CloseButtonMouseListener(WarningFrame owner)
    {
        this.owner = owner;
    }

    @Override
    public final void mouseExited(MouseEvent event)
    {
        WarningFrame.invokeCloseButtonExited(owner, event);
    }
    
    @Override
    public final void mouseEntered(MouseEvent event)
    {
        WarningFrame.invokeCloseButtonEntered(owner, event);
    }
}
