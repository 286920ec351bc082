/*
 * Holds six String values about one sent file and turns them into semicolon-separated lines: a
 * six-column form that includes the reference number and a five-column form without it. Fields are
 * set by the constructor or setters with no checks, and the line methods read them through the
 * getters at call time, so a setter call changes every later line.
 */
package cyletix.utils;

public class SingleSentDataOk
{
    private String sendingDate;
    private String referenceNumber;
    private String pitType;
    private String fileName;
    private String status;
    private String gateKey;

    /**
     * Arguments are stored in the order given; none are checked, so nulls are kept as nulls.
     */
    public SingleSentDataOk(String sendingDate, String referenceNumber, String pitType, String fileName, String status, String gateKey)
    {
        this.sendingDate = sendingDate;
        this.referenceNumber = referenceNumber;
        this.pitType = pitType;
        this.fileName = fileName;
        this.status = status;
        this.gateKey = gateKey;
    }

    public String getSendingDate()
    {
        return sendingDate;
    }

    public void setSendingDate(String sendingDate)
    {
        this.sendingDate = sendingDate;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber)
    {
        this.referenceNumber = referenceNumber;
    }

    public String getPitType()
    {
        return pitType;
    }

    public void setPitType(String pitType)
    {
        this.pitType = pitType;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getGateKey()
    {
        return gateKey;
    }

    public void setGateKey(String gateKey)
    {
        this.gateKey = gateKey;
    }

    /**
     * Six columns in the order date, reference, type, file name, status, gate key; a null field
     * appears as the text null through string concatenation.
     */
    public String generateLineForOkFile()
    {
        return getSendingDate() + ";" + getReferenceNumber() + ";" + getPitType() + ";" + getFileName() + ";" + getStatus() + ";" + getGateKey();
    }

    /**
     * Same columns as the other line minus the reference number, so five columns: date, type, file
     * name, status, gate key.
     */
    public String generateLineForErrorFile()
    {
        return getSendingDate() + ";" + getPitType() + ";" + getFileName() + ";" + getStatus() + ";" + getGateKey();
    }
}
