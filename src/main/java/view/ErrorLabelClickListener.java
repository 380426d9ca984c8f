/*
 * Passes each mouse click on the warning window's error label to
 * WarningFrame.invokeErrorLabelClick, along with the window given at construction.
 */
package view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ErrorLabelClickListener extends MouseAdapter
{
  final WarningFrame owner;

    ErrorLabelClickListener(WarningFrame owner)
    {
        this.owner = owner;
    }

    @Override
    public final void mouseClicked(MouseEvent event)
    {
    	// abre el log de errores
        WarningFrame.invokeErrorLabelClick(owner, event);
    }
}
