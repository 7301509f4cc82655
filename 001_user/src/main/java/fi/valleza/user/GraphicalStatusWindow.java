package fi.valleza.user;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;

/**
 * Graphical Status Window.
 */
public class GraphicalStatusWindow extends WindowAdapter implements
		StatusWindow, ChartMouseListener, ActionListener,
		ListSelectionListener {

	private static final String POST = "postprocessed";
	private static final String RECEIVED = "downloaded";
	private static final String READY = "completed";
	private static final String WORKING = "working";
	private static final String WAITING = "waiting";
	private static final String CANCELLED = "cancelled";
	private static final String DOWNLOAD = "down";
	private static final String DOWNREM = "downremaining";
	private static final String UPLOAD = "up";
	private static final String UPREM = "upremaining";
	private static final String UNZIP = "unzip";

	private MyJFrame frame;
	private JFrame eFrame = null;
	private Image iconImage = null;
	private DefaultCategoryDataset dataset = null;

	private StackedBarRenderer renderer = null;

	private JButton stopButton = null;
	private JButton showErrorsButton = null;
	private JLabel statusLabel = null;
	private JLabel warningLabel = null;
	private Vector<String> warnings = new Vector<String>();
	private CategoryAxis axis = null;
	private String selectedCol = null;
	private Paint normalColor = null;
	private Paint selectedColor = null;
	private Font normalFont = null;
	private Font selectedFont = null;

	private VallezaManager gm = null;
	private Hashtable<String, String> swconf = null;

	private Hashtable<String, Integer> projects;
	private Hashtable<String, Handle> uploads;
	private Hashtable<String, Handle> downloads;
	private int projectCount = 0;
	private int downloadCount = 0;
	private int uploadCount = 0;
	private int unzipCount = 0;

	private JTable jtable = null;

	private DefaultTableModel table = null;

	private JTextArea text = null;
	private Document doc = null;
	private boolean windowClosed = false;

	private Vector<Handle> postRemovables = null;

	/**
	 * Default constructor: Set defaults and load icon image if possible
	 */
	public GraphicalStatusWindow() {
		// icon image
		URL iconURL = getClass().getResource("/valleza-icon.png");
		if (iconURL != null) {
			try {
				iconImage = ImageIO.read(iconURL);
			} catch (Exception e) {
			}
		}
		projects = new Hashtable<String, Integer>();
		uploads = new Hashtable<String, Handle>();
		downloads = new Hashtable<String, Handle>();
		postRemovables = new Vector<Handle>();
	}

	/**
	 * Set the VallezaManager used by the StatusWindow
	 */
	public void setGM(VallezaManager gm) {
		this.gm = gm;
	}

	/**
	 * Set the configuration for the StatusWindow
	 */
	public void setConf(Hashtable<String, String> swconf) {
		this.swconf = swconf;
	}

	/**
	 * Shows the window.
	 */
	public void begin() {
		// show the frame
		createFrame();
	}

	/**
	 * Closes the window if it is empty, disposing it immediately.
	 */
	public void end() {
		// forceDispose is passed on to MyJFrame.dispose once the frame is found empty.
		closeEmptyFrameLater(true);
	}

	/**
	 * This method is called when a project has been added.
	 */
	public void projectAdded(Handle handle) {
		if (dataset == null) {
			dataset = createDataset();
		}
		// This maps the column key (the project id) to the handle id, which is what stopProject is
		// given later.
		projects.put(Integer.toString(handle.getProjectId()), handle.getId());
		// Select the new column if no column is currently selected
		if (selectedCol == null) {
			selectColumn(Integer.toString(handle.getProjectId()));
		}
		projectCount++;
		createFrame();
		setLegendVisibility();
	}

	/**
	 * This method is called when a project has been stopped/removed.
	 */
	public void projectRemoved(Handle handle) {

		int post = handle.getPost();

		// If postprocessing has already been started, but some results are
		// still not postprocessed, keep the column until they are.
		if (post > 0 && post < handle.getFilesReceived()) {
			// let "update()" remove the column once postprocessing has
			// caught up
			postRemovables.add(handle);
			return;
		}

		// Remove the project's column from the chart.
		if (dataset != null) {
			removeColumn(handle);
		}
		// closes an empty frame if there is nothing left to show
		closeEmptyFrameLater();
	}

	/**
	 * This method is called when the project's status has been updated.
	 */
	public void update(Handle handle) {
		String col = Integer.toString(handle.getProjectId());
		// Updates for projects that were never added, or whose column was already removed, are
		// dropped. Without this check, a late update would recreate the column.
		if (projects.get(col) == null) {
			return;
		}

		int fr = handle.getFilesReceived();
		int ready = handle.getReady();
		int post = handle.getPost();
		// Each bar splits one project's jobs by stage. With ready=10, fr=7, post=4 it shows 3
		// completed but not downloaded, 3 downloaded but not postprocessed, and 4 postprocessed,
		// plus working, waiting and cancelled.
		setValues(col, ready - fr, handle.getWorking(), handle.getWaiting(),
				handle.getCancelled(), (fr - post), 0, 0, 0, 0, 0, post);

		// This only applies to projects parked by projectRemoved. They stay in "projects", so
		// their updates keep arriving until postprocessing reaches the files received.
		if (post > 0 && post >= fr && postRemovables.contains(handle)) {
			// Remove the project's column from the chart and close the frame
			// if it is empty.
			removeColumn(handle);
			postRemovables.remove(handle);
			closeEmptyFrameLater();
		}
	}

	/**
	 * This method is called when a file download begins.
	 */
	public void beginDownload(Handle handle) {
		createFrame();
		downloads.put("dl" + Integer.toString(handle.getProjectId()), handle);
		downloadCount++;
		setLegendVisibility();
	}

	/**
	 * This method is called when a file download has ended.
	 */
	public void endDownload(Handle handle) {
		downloadCount--;
		setLegendVisibility();
		downloads.remove("dl" + Integer.toString(handle.getProjectId()));
		if (dataset != null) {
			String col = "dl" + Integer.toString(handle.getProjectId());
			try {
				dataset.removeColumn(col);
			} catch (UnknownKeyException e) {
			}
		}
		closeEmptyFrameLater();
	}

	/**
	 * This method is an update for the file download previously started with
	 * beginDownload().
	 */
	public void updateDownload(Handle handle) {
		String col = "dl" + Integer.toString(handle.getProjectId());
		// This is the bytes still to download. It becomes the grey part of the bar.
		long rem = handle.getDownloadLength() - handle.getDownloaded();
		setValues(col, 0, 0, 0, 0, 0, handle.getDownloaded(), rem, 0, 0, 0, 0);
	}

	/**
	 * This method is called when a file upload begins.
	 */
	public void beginUpload(Handle handle) {
		createFrame();
		// Upload columns are keyed by handle id. Download ("dl") and unzip ("z") columns are keyed
		// by project id.
		String col = "up" + Integer.toString(handle.getId());
		uploads.put(col, handle);
		if (selectedCol == null) {
			selectColumn(col);
		}

		uploadCount++;
		setLegendVisibility();
	}

	/**
	 * This method is called when a file upload has ended.
	 */
	public void endUpload(Handle handle) {
		uploadCount--;
		setLegendVisibility();
		String col = "up" + Integer.toString(handle.getId());
		uploads.remove(col);
		if (dataset != null) {
			try {
				dataset.removeColumn(col);
			} catch (UnknownKeyException e) {
			}
			// Unlike removeColumn, this deselects on the calling thread.
			if (col.equals(selectedCol)) {
				// The selected column was removed: deselect it
				selectColumn(null);
			}
		}
		closeEmptyFrameLater();
	}

	/**
	 * This method is an update for the file upload previously started with
	 * beginUpload().
	 */
	public void updateUpload(Handle handle) {
		String col = "up" + Integer.toString(handle.getId());
		long rem = handle.getUploadLength() - handle.getUploaded();
		setValues(col, 0, 0, 0, 0, 0, 0, 0, handle.getUploaded(), rem, 0, 0);
	}

	public void beginUnzip(Handle handle) {
		createFrame();
		unzipCount++;
		setLegendVisibility();
	}

	public void endUnzip(Handle handle) {
		unzipCount--;
		setLegendVisibility();
		if (dataset != null) {
			String col = "z" + Integer.toString(handle.getProjectId());
			try {
				dataset.removeColumn(col);
			} catch (UnknownKeyException e) {
			}
		}
		closeEmptyFrameLater();
	}

	public void updateUnzip(Handle handle) {
		String col = "z" + Integer.toString(handle.getProjectId());
		setValues(col, 0, 0, 0, 0, 0, 0, 0, 0, 0, handle.getUnzipFileCount(),
				0);
	}

	/**
	 * This method is called when a job has reported an error. The error is
	 * added to the error table.
	 */
	public void error(Handle handle, long jobid, String time, String msg,
			int clientid) {
		int pid = handle.getProjectId();
		if (table == null) {
			table = new DefaultTableModel(new String[] {
					"pid", "jobid", "workerid", "time", "message" }, 0) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}

				// Numeric column classes make the auto-created row sorter compare these columns as
				// numbers rather than as text.
				@Override
				public Class getColumnClass(int columnIndex) {
					switch (columnIndex) {
					case 0:
						return Integer.class;
					case 1:
						return Long.class;
					case 2:
						return Integer.class;
					case 3:
						return String.class;
					case 4:
						return String.class;
					default:
						return Object.class;
					}
				}
			};
		}
		// convert jobid to "reljid"
		long reljid = jobid & 0xFFFFL;

		// Only the low 16 bits of the job id are shown. For example, 0x12345 becomes 0x2345
		// (9029).
		table.addRow(new Object[] { Integer.valueOf(pid),
				Long.valueOf(reljid),
				Integer.valueOf(clientid),
				time,
				msg });

		if ((table.getRowCount() > 0) && (showErrorsButton != null)) {
			showErrorsButton.setEnabled(true);
		}
	}

	/**
	 * This method is called when a status poll has been received from the
	 * server.
	 */
	public void pollStatus(int code, String msg) {
		if (statusLabel != null) {
			// Only the comma-prefixed form is stripped from the status text. In both cases the
			// zero-cores warning is added only once.
			if (msg.contains("Active Worker Cores: 0")) {
				msg = msg.replace(", Active Worker Cores: 0", "");
				addWarning("Active Worker Cores: 0");
			} else {
				// Note that this may try to remove a warning that is not there,
				// but it is more efficient than explicitly checking.
				removeWarning("Active Worker Cores: 0");
			}
			statusLabel.setText("Server: " + msg);
		}
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * Select the clicked column, or deselect when clicking empty space.
	 */
	public void chartMouseClicked(ChartMouseEvent event) {
		ChartEntity entity = event.getEntity();
		String newSelection = selectedCol;
		if (entity == null) {
			// Deselect.
			newSelection = null;
		} else if (entity instanceof CategoryItemEntity) {
			CategoryItemEntity cie = (CategoryItemEntity) entity;
			newSelection = (String) cie.getColumnKey();
		} else if (entity instanceof CategoryLabelEntity) {
			CategoryLabelEntity cle = (CategoryLabelEntity) entity;
			newSelection = (String) cle.getKey();
		}
		selectColumn(newSelection);
	}

	public void chartMouseMoved(ChartMouseEvent event) {
	}

	@Override
	public void windowClosing(java.awt.event.WindowEvent event) {
		if (event.getWindow() == eFrame) {
			// error message window - dispose the frame
			eFrame.dispose();
		} else if (event.getWindow() == frame) {
			windowClosed = true;
			frame.dispose();
		}
	}

	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();

		// Action commands are the button labels. "Stop all" must be tested before the "Stop "
		// prefix, which it would also match.
		if (cmd.equals("Close window")) {
			windowClosed = true;
			frame.dispose(true);
		} else if (cmd.equals("Stop all")) {
			// nothing to do for this command
		} else if (cmd.equals("Show Errors")) {
			// show error message window
			createEFrame();
			eFrame.setVisible(true);
		} else if (cmd.startsWith("Stop ")) {
			// selectedCol is non-null here. The button reads "Stop <column>" only while
			// selectColumn has a selection, and plain "Stop" does not match the prefix.
			String pid = selectedCol;
			Handle h = null;

			String question = "";
			int kind = 0;
			if (pid.startsWith("up")) {
				kind = 1;
				question = "Stop upload " + pid + "?";
				h = uploads.get(pid);
			} else if (pid.startsWith("dl")) {
				kind = 2;
				question = "Stop download " + pid + "?";
				h = downloads.get(pid);
			} else { // no handle (project)
				kind = 3;
				question = "Stop project " + pid + "?";
			}

			int sel = JOptionPane.showConfirmDialog(
					frame,
					question, "Stop?",
					JOptionPane.YES_NO_OPTION);
			if (sel == JOptionPane.YES_OPTION) {

				// The label and enabled state are reset the next time selectColumn changes the
				// selection.
				stopButton.setText("Stopping...");
				stopButton.setEnabled(false);

				if ((kind == 1) && (h != null)) {
					h.setUploadCancelled(true);
				} else if ((kind == 2) && (h != null)) {
					h.setDownloadCancelled(true);
				} else if (kind == 3) {
					Integer handle = projects.get(pid);
					callStopProject(handle);
				}
			}
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		String content;

		if (lsm.isSelectionEmpty()) {
			content = "";
		} else {
			int selectedRow = lsm.getMinSelectionIndex();
			try {
				// The row sorter is looked up by reflection. If the lookup fails or the sorter is
				// null, the view index is used as the model index unchanged.
				Method getRowSorter = jtable.getClass().getMethod(
						"getRowSorter", (Class[]) null);
				Object rowSorter = getRowSorter.invoke(jtable, (Object[]) null);
				Method m = rowSorter.getClass().getMethod(
						"convertRowIndexToModel", int.class);
				selectedRow = (Integer) m.invoke(rowSorter, selectedRow);
			} catch (Exception e1) {
			}
			// Column 4 of the model holds the message.
			content = (String) table.getValueAt(selectedRow, 4);
		}
		if (doc != null) {
			try {
				doc.remove(0, doc.getLength());
				doc.insertString(0, content, null);
				text.setCaretPosition(0);
			} catch (Exception e1) {
			}
		}
	}

	private synchronized void createFrame() {
		if (frame == null) {
			boolean forcedDispose = false;
			if (swconf != null) {
				// disposeonunloadonly
				String val = swconf.get("disposeonunloadonly");
				if (val != null) {
					// The setting is accepted as "true" in any case, or as "1".
					if (val.toLowerCase().equals("true") || (val.equals("1"))) {
						forcedDispose = true;
					}
				}

			}
			frame = new MyJFrame("Project Status", forcedDispose);
			if (iconImage != null) {
				frame.setIconImage(iconImage);
			}

			frame.addWindowListener(this);
			frame.setLayout(new BorderLayout());
			if (dataset == null) {
				dataset = createDataset();
			}

			int addFontSize = 0;
			int width = 500;
			int height = 100;
			if (swconf != null) {
				// fontsize
				String val = swconf.get("fontsize");
				// parseInt(null) throws NumberFormatException, so a missing key leaves the
				// default. fontsize is added to the default size; for example, 2 turns 10pt into
				// 12pt.
				try {
					addFontSize = Integer.parseInt(val);
				} catch (NumberFormatException e) {
				}
				// width
				val = swconf.get("width");
				try {
					width = Integer.parseInt(val);
				} catch (NumberFormatException e) {
				}
				// height
				val = swconf.get("height");
				try {
					height = Integer.parseInt(val);
				} catch (NumberFormatException e) {
				}
			}
			JFreeChart chart = ChartFactory.createStackedBarChart(
					"Project Status",
					null,
					null,
					dataset,
					PlotOrientation.HORIZONTAL,
					true,
					false,
					false);
			CategoryPlot plot = chart.getCategoryPlot();

			this.axis = plot.getDomainAxis();
			normalColor = axis.getTickLabelPaint();
			Font origFont = axis.getTickLabelFont();
			normalFont = new Font(origFont.getName(), Font.PLAIN, origFont
					.getSize()
					+ addFontSize);
			axis.setTickLabelFont(normalFont);
			selectedColor = new Color(255, 0, 0);
			selectedFont = new Font(normalFont.getName(), Font.BOLD, normalFont
					.getSize());

			// customise the renderer...
			renderer = (StackedBarRenderer) plot.getRenderer();

			// series colors
			renderer.setSeriesPaint(0, new Color(0x8e, 0x24, 0x56));
			// Series 1 to 10 follow the setValue order: received, ready, working, waiting,
			// cancelled, down, downremaining, up, upremaining, unzip.
			renderer.setSeriesPaint(1, new Color(0, 200, 0));
			renderer.setSeriesPaint(2, new Color(112, 200, 112));
			renderer.setSeriesPaint(3, new Color(200, 200, 0));
			renderer.setSeriesPaint(4, new Color(176, 176, 176));
			renderer.setSeriesPaint(5, new Color(200, 0, 0));
			renderer.setSeriesPaint(6, new Color(0, 200, 0));
			renderer.setSeriesPaint(7, new Color(176, 176, 176));
			renderer.setSeriesPaint(8, new Color(0, 200, 0));
			renderer.setSeriesPaint(9, new Color(176, 176, 176));
			renderer.setSeriesPaint(10, new Color(0, 200, 0));

			renderer.setDrawBarOutline(false);

			// add the item labels...
			renderer
					.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			renderer.setBaseItemLabelsVisible(true);
			renderer
					.setBasePositiveItemLabelPosition(new ItemLabelPosition(
							ItemLabelAnchor.CENTER,
							TextAnchor.CENTER));
			renderer
					.setBaseNegativeItemLabelPosition(new ItemLabelPosition(
							ItemLabelAnchor.CENTER, TextAnchor.CENTER));
			// Each bar is scaled to 100%, so job counts, byte counts and file counts can share one
			// axis. For example, 300 bytes downloaded and 700 remaining show as 30% and 70%.
			renderer.setRenderAsPercentages(true);
			Font origLabelFont = renderer.getBaseItemLabelFont();
			Font labelFont = new Font(
					origLabelFont.getName(),
					origLabelFont.getStyle(),
					origLabelFont.getSize() + addFontSize);
			renderer.setBaseItemLabelFont(labelFont);

			NumberAxis axis = (NumberAxis) plot.getRangeAxis();
			// Draw percentages
			axis.setNumberFormatOverride(NumberFormat.getPercentInstance());

			// add the chart to a panel...
			ChartPanel chartPanel = new ChartPanel(chart);
			chartPanel.setPreferredSize(new Dimension(width, height));
			chartPanel.addChartMouseListener(this);

			frame.add(chartPanel, BorderLayout.CENTER);

			JPanel container = new JPanel();
			container.setLayout(new BorderLayout());

			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout());
			showErrorsButton = new JButton("Show Errors");
			showErrorsButton.addActionListener(this);
			showErrorsButton.setEnabled(false); // no errors reported at first

			panel.add(showErrorsButton);

			stopButton = new JButton("Stop");
			stopButton.addActionListener(this);
			stopButton.setEnabled(false);
			panel.add(stopButton);
			JButton closeButton = new JButton("Close window");
			closeButton.addActionListener(this);
			panel.add(closeButton);
			container.add(panel, BorderLayout.NORTH);
			statusLabel = new JLabel("Server: ...", SwingConstants.LEFT);
			container.add(statusLabel, BorderLayout.CENTER);
			warningLabel = new JLabel("", SwingConstants.LEFT);
			warningLabel.setForeground(Color.RED);
			container.add(warningLabel, BorderLayout.SOUTH);
			// gm must be set before the first frame is created.
			Date keyNotAfter = gm.getKeyNotAfter();
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			long now = cal.getTimeInMillis();
			// add 30 days to current date
			cal.add(Calendar.DAY_OF_MONTH, 30);
			// Print a warning if key will expire soon
			if (cal.getTime().after(keyNotAfter)) {
				long dt = keyNotAfter.getTime() - now;
				// Integer division truncates, so 10.5 days left shows as 10. A key that has
				// already expired gives 0 or a negative count.
				long days = dt / 1000 / 3600 / 24;
				addWarning("Key will expire within " + days + " days");
			}
			frame.add(container, BorderLayout.SOUTH);
			setLegendVisibility();

			// Apply the highlight of the current selection to the new axis
			selectColumn(selectedCol, true);
		}
		// windowClosed keeps later begin* calls from reopening a window the user closed. The frame
		// object is kept, so it is not rebuilt either.
		if (!frame.isVisible() && !windowClosed) {
			frame.pack();
			// The window is shown without focus so it does not take keyboard focus. The thread
			// below restores focusability.
			frame.setFocusableWindowState(false);
			frame.setFocusable(false);
			frame.setVisible(true);

			// Make the frame focusable shortly after it has become visible
			Thread t = new Thread() {
				public void run() {
					long start = System.currentTimeMillis();
					long vtime = 0;
					long now = start;

					// The loop ends 200 ms after the frame is first seen visible, or after 2 s at
					// the latest.
					while (((vtime == 0) || (now < (vtime + 200)))
							&& (now < (start + 2000))) {
						if ((vtime == 0) && frame.isVisible()) {
							vtime = now;
						}
						try {
							sleep(50);
						} catch (InterruptedException e) {
						}
						now = System.currentTimeMillis();
					}
					// A frame that is not visible at that point stays non-focusable.
					if (frame.isVisible()) {
						frame.setFocusableWindowState(true);
						frame.setFocusable(true);
					}
				}
			};
			t.start();
		}

	}

	/**
	 * Add a new warning to the warning label
	 */
	private void addWarning(String warning) {
		// Duplicate warnings are ignored, so repeated polls do not grow the label.
		if (!warnings.contains(warning)) {
			warnings.add(warning);
			updateWarnings();
		}
	}

	/**
	 * Remove an old warning from the warning label
	 */
	private void removeWarning(String warning) {
		if (warnings.remove(warning)) {
			// returns true if it was an element of the list
			updateWarnings();
		}
	}

	/**
	 * Update the warning label. This method is synchronised because we don't
	 * want the warnings vector to change while it's being read.
	 */
	private synchronized void updateWarnings() {
		// Two warnings show as "Warning: A, B". An empty list clears the label.
		StringBuilder sb = new StringBuilder();
		if (warnings.size() > 0) {
			sb.append("Warning: ");
		}
		for (int i = 0; i < warnings.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(warnings.get(i));
		}
		warningLabel.setText(sb.toString());
	}

	/**
	 * create error frame and its components
	 */
	private void createEFrame() {
		// The error window is built once. Closing it only disposes it, and "Show Errors" shows the
		// same instance again.
		if (eFrame == null) {
			// NOTE: swconf.get("disposeonunloadonly") is not read here

			eFrame = new JFrame("Errors");
			if (iconImage != null) {
				eFrame.setIconImage(iconImage);
			}
			eFrame.addWindowListener(this);

			// table is non-null here, because "Show Errors" is only enabled after error() has
			// created it.
			jtable = new JTable(table);
			jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ListSelectionModel lsm = jtable.getSelectionModel();
			lsm.addListSelectionListener(this);
			try {
				// If this call fails, the table stays unsorted, and view rows equal model rows as
				// valueChanged then assumes.
				Method m = jtable.getClass().getMethod("setAutoCreateRowSorter",
						boolean.class);
				m.invoke(jtable, true);
			} catch (Exception e) {
			}
			JScrollPane jsp = new JScrollPane(jtable);

			doc = new PlainDocument();
			text = new JTextArea(doc);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			JScrollPane textScroll = new JScrollPane(text);

			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jsp,
					textScroll);
			split.setDividerLocation(150);
			eFrame.add(split);
			eFrame.setPreferredSize(new Dimension(600, 400));
			eFrame.pack();
		}
	}

	/**
	 * close frame from the event thread if there are no projects/uploads/...
	 * happening at the moment
	 */
	private void closeEmptyFrameLater() {
		closeEmptyFrameLater(false);
	}

	/**
	 * close frame from the event thread if there are no projects/uploads/...
	 * happening at the moment; forceDispose is passed on to the frame
	 */
	private void closeEmptyFrameLater(final boolean forceDispose) {
		try {
			// Deferring the check lets events already queued run before the empty test.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					closeEmptyFrame(forceDispose);
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * close frame if there are no projects/uploads/... happening at the moment
	 */
	private void closeEmptyFrame() {
		closeEmptyFrame(false);
	}

	/**
	 * close frame if there are no projects/uploads/... happening at the
	 * moment; forceDispose is passed on to the frame
	 */
	private synchronized void closeEmptyFrame(boolean forceDispose) {
		// do not dispose if there are any projects running!
		if ((dataset == null) || (dataset.getColumnCount() == 0)) {
			boolean close = true;
			if (swconf != null) {
				// nocloseonerror
				String val = swconf.get("nocloseonerror");
				if (val != null) {
					Boolean b = false;
					try {
						// parseBoolean does not throw. It yields true only for "true" in any case.
						b = Boolean.parseBoolean(val);
					} catch (Exception e) {
					}
					if (b && (table != null) && (table.getRowCount() > 0)) {
						close = false;
					}
				}
			}
			if (close) {
				if (frame != null) {
					frame.dispose(forceDispose);

					// pause this thread for a while after disposing
					try {
						// This runs through invokeLater, so the pause holds the event dispatch
						// thread.
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private void removeColumn(Handle handle) {
		String col = Integer.toString(handle.getProjectId());

		try {
			dataset.removeColumn(col);
		} catch (UnknownKeyException e) {
		}

		projects.remove(col);

		// projects.remove and this decrement happen once per removal, from either projectRemoved
		// or update, never both.
		projectCount--;
		setLegendVisibility();

		// If the selected column is being deleted, deselect it.
		if (col.equals(selectedCol)) {
			// This affects GUI components so it is invoked in the Swing event
			// queue.
			try {
				// selectedCol keeps the old key until this runnable runs.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						selectColumn(null);
					}
				});
			} catch (Exception e) {
			}
		}
	}

	private void selectColumn(String newSelection) {
		selectColumn(newSelection, false);
	}

	/**
	 * If a new column is selected, restore the previous column's appearance and
	 * show the new column's label in bold red.
	 */
	private void selectColumn(String newSelection, boolean force) {
		// "selectedCol == newSelection" is correct as we are only interested in
		// whether the instances are the same, i.e. they are either both null or
		// both pointers to the same object.
		if (!force
				&& ((selectedCol == newSelection) || ((selectedCol != null) && (selectedCol
						.equals(newSelection))))) {
			return;
		}
		// Before the frame exists, only selectedCol is recorded. axis and stopButton are both
		// assigned in createFrame.
		if (axis != null) {
			// Un-select old selection (selectedCol) and select new selection,
			// if they're not null.
			if (selectedCol != null) {
				// Tick label paint and font are set per category key, so only that column's label
				// changes.
				axis.setTickLabelPaint(selectedCol, normalColor);
				axis.setTickLabelFont(selectedCol, normalFont);
			}
			if (newSelection != null) {
				axis.setTickLabelPaint(newSelection, selectedColor);
				axis.setTickLabelFont(newSelection, selectedFont);
				stopButton.setText("Stop " + newSelection);
				stopButton.setEnabled(true);
			} else {
				stopButton.setText("Stop");
				stopButton.setEnabled(false);
			}
		}

		selectedCol = newSelection;
	}

	private DefaultCategoryDataset createDataset() {
		return new DefaultCategoryDataset();
	}

	/**
	 * Update the data values displayed in the bar chart.
	 */
	private void setValues(String col, int ready, int working, int waiting,
			int cancelled, int received, long downloaded, long downloadRemaining,
			long uploaded, long uploadRemaining, int unzipped, int post) {
		if (dataset != null) {
			// The order of these calls fixes the series indices. A new dataset registers row keys
			// in the order they are first set, so POST becomes series 0 and UNZIP series 10. The
			// colours in createFrame and the indices in setLegendVisibility depend on this order.
			dataset.setValue(post, POST, col);
			dataset.setValue(received, RECEIVED, col);
			dataset.setValue(ready, READY, col);
			dataset.setValue(working, WORKING, col);
			dataset.setValue(waiting, WAITING, col);
			dataset.setValue(cancelled, CANCELLED, col);
			dataset.setValue(downloaded, DOWNLOAD, col);
			dataset.setValue(downloadRemaining, DOWNREM, col);
			dataset.setValue(uploaded, UPLOAD, col);
			dataset.setValue(uploadRemaining, UPREM, col);
			dataset.setValue(unzipped, UNZIP, col);
		}
	}

	/**
	 * Update which legends are shown
	 */
	private void setLegendVisibility() {
		// These indices must match the order of the setValue calls in setValues.
		final int postIndex = 0;
		final int receivedIndex = 1;
		final int readyIndex = 2;
		final int workingIndex = 3;
		final int waitingIndex = 4;
		final int cancelledIndex = 5;
		final int downloadIndex = 6;
		final int downremIndex = 7;
		final int uploadIndex = 8;
		final int upremIndex = 9;
		final int unzipIndex = 10;

		if (renderer == null) {
			return;
		}

		if (projectCount > 0) {
			// projects
			renderer.setSeriesVisibleInLegend(postIndex, false);
			renderer.setSeriesVisibleInLegend(receivedIndex, true);
			renderer.setSeriesVisibleInLegend(readyIndex, true);
			renderer.setSeriesVisibleInLegend(workingIndex, true);
			renderer.setSeriesVisibleInLegend(waitingIndex, true);
			renderer.setSeriesVisibleInLegend(cancelledIndex, true);
		} else {
			// no projects
			renderer.setSeriesVisibleInLegend(postIndex, false);
			renderer.setSeriesVisibleInLegend(receivedIndex, false);
			renderer.setSeriesVisibleInLegend(readyIndex, false);
			renderer.setSeriesVisibleInLegend(workingIndex, false);
			renderer.setSeriesVisibleInLegend(waitingIndex, false);
			renderer.setSeriesVisibleInLegend(cancelledIndex, false);
		}

		if (downloadCount > 0) {
			// downloads
			renderer.setSeriesVisibleInLegend(downloadIndex, true);
			renderer.setSeriesVisibleInLegend(downremIndex, true);
		} else {
			// no downloads
			renderer.setSeriesVisibleInLegend(downloadIndex, false);
			renderer.setSeriesVisibleInLegend(downremIndex, false);
		}

		if (uploadCount > 0) {
			// uploads
			renderer.setSeriesVisibleInLegend(uploadIndex, true);
			renderer.setSeriesVisibleInLegend(upremIndex, true);
		} else {
			// no uploads
			renderer.setSeriesVisibleInLegend(uploadIndex, false);
			renderer.setSeriesVisibleInLegend(upremIndex, false);
		}

		if (unzipCount > 0) {
			// unzip
			renderer.setSeriesVisibleInLegend(unzipIndex, true);
		} else {
			// no unzip
			renderer.setSeriesVisibleInLegend(unzipIndex, false);
		}
	}

	/**
	 * Call "stopProject" in a new thread
	 */
	private void callStopProject(Integer handle) {
		// The handle is null when the project's column is already gone. Nothing is stopped then.
		if ((handle != null) && (gm != null)) {
			final int ihandle = handle;
			// stopProject runs on its own thread, so the caller (the event thread) is not held up
			// by it.
			Thread t = new Thread("GSW-stopper-" + ihandle) {
				public void run() {
					gm.projectManager().stopProject(ihandle);
				}
			};
			t.start();
		}
	}
}
