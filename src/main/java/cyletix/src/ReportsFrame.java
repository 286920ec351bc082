/*
 * Reports of past sends, opened by the wizard's Raporty button. The upper table lists the batches
 * of data/sent_data; choosing one fills the lower table from data/sent_data_ok_<id> and
 * data/sent_data_err_<id> with the columns of DetailedReportFields. Clicking Pobierz on an
 * accepted row asks that row's gate for the UPO, offers to save it and writes the answer's status
 * into the info column.
 */
package cyletix.src;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.xml.soap.SOAPBody;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NodeList;

import cyletix.utils.SentData;
import cyletix.utils.SingleSentDataOk;
import cyletix.utils.WsdlUtil;

/**
 * Batches are read once, in the constructor. Choosing a batch refills details and detailModel
 * together, so a row of the lower table has the same index in details, which downloadUpo relies
 * on.
 */
public class ReportsFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(ReportsFrame.class);

	/**
	 * The order of these columns matches the row array built at the end of the constructor.
	 */
	private static final String[] BATCH_COLUMNS = { "Data wysłania", "Id", "Liczba deklaracji", "Rodzaj deklaracji", "Wysłane poprawnie" };

	private final File dataDir;

	/**
	 * Neither model allows editing, so a click on the Pobierz cell only reaches the mouse
	 * listener.
	 */
	private final DefaultTableModel batchModel = new DefaultTableModel(BATCH_COLUMNS, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	/**
	 * Only the column count is set here; the constructor sets the names once the headers are
	 * built.
	 */
	private final DefaultTableModel detailModel = new DefaultTableModel(0, DetailedReportFields.values().length) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	/**
	 * Row i of the upper table is batches.get(i); no sorter is set, so the selected view row can
	 * index this list.
	 */
	private List<SentData> batches;

	/**
	 * Stays empty until a batch is chosen.
	 */
	private List<SingleSentDataOk> details = new ArrayList<SingleSentDataOk>();

	public ReportsFrame() {
		// The relative "data" is resolved against the working directory.
		this(new File("data"));
	}

	public ReportsFrame(File dataDir) {
		super("Raporty");
		this.dataDir = dataDir;
		// Each header goes to its field's getIndex position, not to its place in declaration
		// order.
		String[] headers = new String[DetailedReportFields.values().length];
		for (DetailedReportFields field : DetailedReportFields.values()) {
			headers[field.getIndex()] = field.getColumnName();
		}
		detailModel.setColumnIdentifiers(headers);

		final JTable batchTable = new JTable(batchModel);
		batchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		batchTable.getSelectionModel().addListSelectionListener(e -> {
			// Intermediate events from a drag are skipped, and so is a cleared selection, where
			// getSelectedRow is -1.
			if (!e.getValueIsAdjusting() && batchTable.getSelectedRow() >= 0) {
				showBatch(batchTable.getSelectedRow());
			}
		});
		final JTable detailTable = new JTable(detailModel);
		detailTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = detailTable.rowAtPoint(e.getPoint());
				// Only clicks in the DOWNLOAD column fetch a UPO; clicks elsewhere in the row do
				// nothing.
				if (row >= 0 && detailTable.columnAtPoint(e.getPoint()) == DetailedReportFields.DOWNLOAD.getIndex()) {
					downloadUpo(row);
				}
			}
		});

		getContentPane().setLayout(new GridLayout(2, 1));
		getContentPane().add(new JScrollPane(batchTable));
		getContentPane().add(new JScrollPane(detailTable));
		setSize(900, 500);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Batches sent after the frame opens only show up in a new frame.
		batches = readBatches(dataDir);
		for (SentData batch : batches) {
			batchModel.addRow(new Object[] { batch.getSendingDate(), batch.getId(), batch.getNumberOfPitsSent(), batch.getPitType(), batch.getNumberOfPitsSentSuccesfully() });
		}
	}

	/**
	 * Batches of data/sent_data, one per line "date;id;count;type;accepted"; no file gives none.
	 */
	public static List<SentData> readBatches(File dataDir) {
		List<SentData> result = new ArrayList<SentData>();
		for (String[] fields : readLines(new File(dataDir, "sent_data"), 5)) {
			result.add(new SentData(fields[0], fields[1], fields[2], fields[3], fields[4]));
		}
		return result;
	}

	/**
	 * Files of one batch: the accepted ones of sent_data_ok_<id>, then the refused ones of
	 * sent_data_err_<id>, each line "date;reference;type;file;status;gate".
	 */
	public static List<SingleSentDataOk> readDetails(File dataDir, String id) {
		List<SingleSentDataOk> result = new ArrayList<SingleSentDataOk>();
		for (String name : new String[] { "sent_data_ok_", "sent_data_err_" }) {
			for (String[] fields : readLines(new File(dataDir, name + id), 6)) {
				// Both the text "null" and an empty field become a null reference, which
				// downloadUpo takes to mean the gate never accepted the file.
				String reference = "null".equals(fields[1]) || fields[1].isEmpty() ? null : fields[1];
				result.add(new SingleSentDataOk(fields[0], reference, fields[2], fields[3], fields[4], fields[5]));
			}
		}
		return result;
	}

	private static List<String[]> readLines(File file, int fieldCount) {
		List<String[]> result = new ArrayList<String[]>();
		// A missing file gives an empty list rather than an error.
		if (!file.isFile()) {
			return result;
		}
		try {
			for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					// The -1 limit keeps trailing empty fields, so "a;;" splits into three fields.
					// copyOf then truncates a line to fieldCount fields, or pads it with nulls.
					result.add(Arrays.copyOf(line.split(";", -1), fieldCount));
				}
			}
		} catch (IOException e) {
			// FileUtils.readLines reads the whole file before the loop, so after an I/O error the
			// result is empty.
			log.error(e);
		}
		return result;
	}

	/**
	 * Asks the row's gate for the UPO of its reference; item(0) of the answer is the UPO and
	 * item(1) its status.
	 */
	public static NodeList requestUpo(SingleSentDataOk sent) throws Exception {
		// Mode 1 asks for a UPO. The gate key must name a GateType constant, or valueOf throws,
		// and downloadUpo then shows its "no response" message.
		SOAPBody soapBody = WsdlUtil.sendSoap(sent.getReferenceNumber(), 1, GateType.valueOf(sent.getGateKey()).getUrl());
		// sendSoap has removed whitespace-only text from the answer, so the response element's
		// children can be taken by position.
		return soapBody.getFirstChild().getChildNodes();
	}

	private void showBatch(int row) {
		// Rows of the previous batch are cleared before the new ones are added.
		detailModel.setRowCount(0);
		details = readDetails(dataDir, batches.get(row).getId());
		for (SingleSentDataOk sent : details) {
			Object[] cells = new Object[DetailedReportFields.values().length];
			cells[DetailedReportFields.SENT_DATE.getIndex()] = sent.getSendingDate();
			cells[DetailedReportFields.PIT_TYPE.getIndex()] = sent.getPitType();
			cells[DetailedReportFields.FILE_NAME.getIndex()] = sent.getFileName();
			cells[DetailedReportFields.STATUS.getIndex()] = sent.getStatus();
			cells[DetailedReportFields.DOWNLOAD.getIndex()] = "Pobierz";
			cells[DetailedReportFields.GATE.getIndex()] = sent.getGateKey();
			cells[DetailedReportFields.INFO.getIndex()] = "";
			detailModel.addRow(cells);
		}
	}

	private void downloadUpo(int row) {
		SingleSentDataOk sent = details.get(row);
		// Refused rows have no reference number, so no request is made for them.
		if (sent.getReferenceNumber() == null) {
			JOptionPane.showMessageDialog(this, "Deklaracja nie została przyjęta przez bramkę, brak UPO", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			NodeList nodeList = requestUpo(sent);
			// The status is written into the info column before the UPO is checked, so it shows
			// even when no UPO came back.
			String status = nodeList.item(1).getTextContent();
			detailModel.setValueAt(status, row, DetailedReportFields.INFO.getIndex());
			String upo = nodeList.item(0).getTextContent();
			if (upo.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Bramka nie wydała UPO, status: " + status, "Błąd", JOptionPane.ERROR_MESSAGE);
				return;
			}
			JFileChooser chooser = new JFileChooser();
			// Proposes a name from the reference, e.g. UPO_abc.xml for reference abc; if the
			// dialog is cancelled, nothing is written.
			chooser.setSelectedFile(new File("UPO_" + sent.getReferenceNumber() + ".xml"));
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				FileUtils.writeStringToFile(chooser.getSelectedFile(), upo, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			log.error(e);
			JOptionPane.showMessageDialog(this, "Bramka nie odpowiada, spróbuj później", "Błąd", JOptionPane.ERROR_MESSAGE);
		}
	}
}
