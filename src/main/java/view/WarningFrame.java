/*
 * Builds an undecorated, always-on-top popup of a fixed 395x125 size that shows a progress
 * message, a clickable error-log link and a close button. Small listener classes hold a reference
 * to the frame and call its static invoke methods, which forward each event to a private handler.
 * Clicking the link opens the log file in the desktop's default application and then exits. The
 * close button disposes the frame, runs MetaCleanContextMenu.cleanUp and exits. Label texts come
 * from MetaCleanContextMenu.bundle, which must already be loaded when the frame is constructed.
 */
package view;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WarningFrame extends JFrame 
{	
	public WarningFrame() 
	{
		initComponents();
	}
	
	private JButton jButton1;
	private JButton closeButton;
	private JLabel messageLabel;
	/**
	 * These are static so other classes can reach the link label and panel; each new frame
	 * replaces the instances they point to.
	 */
	public static JLabel errorLabel;
	public static JPanel panel;

	private void initComponents() 
	{

		jButton1 = new JButton();
		panel = new JPanel();
		messageLabel = new JLabel();
		errorLabel = new JLabel();
		closeButton = new JButton();

		jButton1.setText("jButton1");

		// Closing the window ends the whole JVM, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setAlwaysOnTop(true);
		setMaximumSize(new java.awt.Dimension(395, 125));
		setMinimumSize(new java.awt.Dimension(395, 125));
		setName("aviso"); // NOI18N
		// Without decorations there is no title bar, so closeButton is the on-screen way to close
		// the popup.
		setUndecorated(true);
		setResizable(false);
		setType(java.awt.Window.Type.POPUP);

		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.setMaximumSize(new java.awt.Dimension(395, 125));
		panel.setMinimumSize(new java.awt.Dimension(395, 125));
		panel.setPreferredSize(new java.awt.Dimension(395, 125));

		messageLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
		messageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/iconos/16x16/logos_productos.png"))); // NOI18N
		messageLabel.setText(MetaCleanContextMenu.bundle.getString("BorrandoMetadatos"));
		messageLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		messageLabel.setIconTextGap(12);
		messageLabel.setMaximumSize(new java.awt.Dimension(370, 77));
		messageLabel.setMinimumSize(new java.awt.Dimension(370, 77));
		messageLabel.setPreferredSize(new java.awt.Dimension(370, 77));
	    messageLabel.addMouseListener(new MessageClickListener(this));

		errorLabel.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 11)); // NOI18N
		errorLabel.setForeground(new java.awt.Color(255, 0, 51));
		errorLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		errorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/iconos/16x16/search.png"))); // NOI18N
		errorLabel.setText(MetaCleanContextMenu.bundle.getString("ErroresAvisosContextMenu"));
		errorLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		errorLabel.setMaximumSize(new java.awt.Dimension(370, 19));
		errorLabel.setMinimumSize(new java.awt.Dimension(370, 19));
		errorLabel.setPreferredSize(new java.awt.Dimension(370, 19));
		// Clicks on the link go through ErrorLabelClickListener to handleErrorLabelClick.
		errorLabel.addMouseListener(new ErrorLabelClickListener(this));

		closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/iconos/24x24/close.png"))); // NOI18N
		closeButton.setToolTipText("");
		closeButton.setBorder(null);
		closeButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		closeButton.setFocusPainted(false);
	    closeButton.addMouseListener(new CloseButtonMouseListener(this));

	    closeButton.addActionListener(new CloseActionListener(this));

		// Horizontally: a 10px left margin, then messageLabel (370px), a 4px gap and closeButton,
		// with errorLabel (370px) below sharing the same left edge, then a 4px right margin.
		javax.swing.GroupLayout panelLayout = new javax.swing.GroupLayout(panel);
		panel.setLayout(panelLayout);
		panelLayout.setHorizontalGroup(
			panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(panelLayout.createSequentialGroup()
					.addGap(10, 10, 10)
					.addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(errorLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 370, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGroup(panelLayout.createSequentialGroup()
							.addComponent(messageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 370, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGap(4, 4, 4)
							.addComponent(closeButton)))
					.addGap(4, 4, 4))
		);
		// Vertically, the message starts 10px down and the close button 2px down, side by side.
		// The error label sits below them, followed by a 5px bottom margin.
		panelLayout.setVerticalGroup(
			panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(panelLayout.createSequentialGroup()
					.addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(panelLayout.createSequentialGroup()
							.addGap(10, 10, 10)
							.addComponent(messageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGroup(panelLayout.createSequentialGroup()
							.addGap(2, 2, 2)
							.addComponent(closeButton)))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(errorLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addGap(5, 5, 5))
		);

		// The content pane gives the panel a preferred width of 415, and a trailing gap absorbs
		// any extra width.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addComponent(panel, javax.swing.GroupLayout.PREFERRED_SIZE, 415, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addGap(0, 0, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(panel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		);

		// pack sizes the window from the layout, and a null reference component centres it on the
		// screen.
		pack();
		setLocationRelativeTo(null);
	}
	
	private void handleErrorLabelClick(MouseEvent evt) 
	{
		// The click acts only while the label still shows the default log-link text; if other code
		// has changed errorLabel's text, the click does nothing.
		if (errorLabel.getText().contentEquals(MetaCleanContextMenu.bundle.getString("ErroresAvisosContextMenu")))
		{
            if (Desktop.isDesktopSupported()) 
            {
                try 
                {
                    // The log file is logDirectory/MetaCleanCM.log; an IOException while opening
                    // it shows a warning dialog naming that path.
                    Desktop.getDesktop().open(new File(MetaCleanContextMenu.logDirectory + File.separator + "MetaCleanCM.log"));
                }
                catch (IOException ex) 
                {
                    JOptionPane.showMessageDialog(this, MetaCleanContextMenu.bundle.getString("AbreFicheroError") + " " + MetaCleanContextMenu.logDirectory + File.separator + "MetaCleanCM.log",
                    MetaCleanContextMenu.bundle.getString("errorLecturaMsg"), JOptionPane.WARNING_MESSAGE);
                }
            } 
            // This runs even when Desktop is unsupported or opening the log failed, so any
            // accepted click on the link ends the program.
            dispose();
            System.exit(0);		
		}

	}
	
	private void onMessageClick(MouseEvent evt) 
	{
		
	}
		
	private void restoreCloseIcon(MouseEvent evt) 
	{
		closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/iconos/24x24/close.png")));		
	}
	
	private void showCloseOverIcon(MouseEvent evt) 
	{
		closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/iconos/24x24/closeOver.png")));		
	}
	
	/**
	 * The window is disposed first, then MetaCleanContextMenu.cleanUp runs, and the JVM exits
	 * last, so the cleanup finishes before exit.
	 */
	private void closeAndExit(ActionEvent evt) 
	{
		dispose();
        MetaCleanContextMenu.cleanUp();
        System.exit(0);
	}
	
	/**
	 * Sets the close button's hover text, which starts empty.
	 */
	public final void setTooltip(String text)
	{
		closeButton.setToolTipText(text);
	}
	
	/**
	 * Package-level static bridges let the listener classes reach the private handlers; each
	 * passes the event unchanged to the given frame.
	 */
	static final void invokeMessageClick(WarningFrame owner, MouseEvent event)
	{
		owner.onMessageClick(event);
	}
	
	static final void invokeErrorLabelClick(WarningFrame owner, MouseEvent event)
	{
		owner.handleErrorLabelClick(event);
	}
	
	static final void invokeCloseButtonExited(WarningFrame owner, MouseEvent event)
	{
		owner.restoreCloseIcon(event);
	}

	static final void invokeCloseButtonEntered(WarningFrame owner, MouseEvent event)
	{
		owner.showCloseOverIcon(event);
	}
	
	static final void invokeCloseAction(WarningFrame owner, ActionEvent event)
	{
		owner.closeAndExit(event);
	}
}// WarningFrame
