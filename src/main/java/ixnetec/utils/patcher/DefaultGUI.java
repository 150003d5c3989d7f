/*
 * Builds a fixed 500 by 400 Swing window with a read-only text area in a scroll pane above an exit
 * button, and shows it as soon as it is constructed. Messages passed to trace are appended to the
 * text area, each on a new line. The button starts disabled with a wait label.
 * setExitButtonEnabled(true) relabels and enables it, and clicking it ends the JVM.
 */
package ixnetec.utils.patcher;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Default GUI for rendering patching process on a Swing window.
 * @see IPatcherGUI
 */
public class DefaultGUI extends JFrame implements IPatcherGUI
{
	JTextArea jTextArea;
	JButton exitButton;
	
	
	public DefaultGUI()
	{
		this.setTitle("SmartPatcher");
		
		jTextArea = new JTextArea();
		jTextArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(jTextArea);
		
		exitButton = new JButton("Please wait...");
		// Stays disabled until setExitButtonEnabled(true) is called, which the engine does after
		// storing its report.
		exitButton.setEnabled(false);
		exitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				onExitButtonClick();
			}
		});
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		contentPane.add(Box.createHorizontalGlue());
		contentPane.add(scrollPane);
		contentPane.add(Box.createRigidArea(new Dimension(140, 10)));			
		contentPane.add(exitButton);	
		
		setContentPane(contentPane);
		
		// Closing from the title bar still ends the process, whatever state the button is in.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.pack();
		this.setResizable(false);
		// Called after pack, so it replaces the packed size.
		this.setSize(500, 400);
		this.setVisible(true);
	}

	
	@Override
	public void onExitButtonClick()
	{
		System.exit(0);
	}

	@Override
	public void setExitButtonEnabled(boolean val)
	{
		if (val)
			exitButton.setText("Click to exit");
		else
			exitButton.setText("Please wait...");
		
		exitButton.setEnabled(val);		
	}


	@Override
	public void trace(String msg)
	{
		// Rebuilds the whole text on each call, and since the area starts empty the first line
		// shown is blank.
		jTextArea.setText(jTextArea.getText() + "\n" + msg);
	}

	

}
