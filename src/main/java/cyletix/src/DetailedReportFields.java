/*
 * Columns of the detailed report, each holding a zero-based column index (matching declaration
 * order, 0 to 6) and its Polish header text.
 */
package cyletix.src;

public enum DetailedReportFields {
	SENT_DATE(0, "Data wysłania"),
	PIT_TYPE(1, "Rodzaj deklaracji"),
	FILE_NAME(2, "Nazwa pliku"),
	STATUS(3, "Status"),
	DOWNLOAD(4, "Pobierz"),
	GATE(5, "Bramka"),
	INFO(6, "info");
	
	private int index;
	private String columnName;
	
	DetailedReportFields(int aIndex, String aColumnName) {
		index = aIndex;
		columnName = aColumnName;
	}

	public int getIndex() {
		return index;
	}

	public String getColumnName() {
		return columnName;
	}
	
}
