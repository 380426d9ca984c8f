package view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Routes clicks on the message label to WarningFrame.onMessageClick through its static entry
 * point.
 */
class MessageClickListener extends MouseAdapter
{
  final WarningFrame owner;

    MessageClickListener(WarningFrame owner)
    {
        this.owner = owner;
    }

    @Override
    public final void mouseClicked(MouseEvent event)
    {
    	// invoca el handler del evento en el owner
        WarningFrame.invokeMessageClick(owner, event);
    }
}
