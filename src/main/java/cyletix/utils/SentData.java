/*
 * Plain holder of five String values passed to the constructor, each with a getter and a setter
 * and no validation or conversion.
 */
package cyletix.utils;

public class SentData
{
    //data wysylki
    private String sendingDate;
    //id wysylki
    private String id;
    //liczba plików do wysyłki
    private String numberOfPitsSent;
    //typ deklaracji
    private String pitType;
    //liczba poprawnie wyslanych
    private String numberOfPitsSentSuccesfully;

    /**
     * Arguments are stored in the order they are given; the two counts are kept as text, so a
     * caller needing numbers must parse them and handle non-numeric values itself.
     */
    public SentData(String sendingDate, String id, String numberOfPitsSent, String pitType, String numberOfPitsSentSuccesfully)
    {
        this.sendingDate = sendingDate;
        this.id = id;
        this.numberOfPitsSent = numberOfPitsSent;
        this.pitType = pitType;
        this.numberOfPitsSentSuccesfully = numberOfPitsSentSuccesfully;
    }

    public String getSendingDate()
    {
        return sendingDate;
    }

    public void setSendingDate(String sendingDate)
    {
        this.sendingDate = sendingDate;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getNumberOfPitsSent()
    {
        return numberOfPitsSent;
    }

    public void setNumberOfPitsSent(String numberOfPitsSent)
    {
        this.numberOfPitsSent = numberOfPitsSent;
    }

    public String getPitType()
    {
        return pitType;
    }

    public void setPitType(String pitType)
    {
        this.pitType = pitType;
    }

    public String getNumberOfPitsSentSuccesfully()
    {
        return numberOfPitsSentSuccesfully;
    }

    public void setNumberOfPitsSentSuccesfully(String numberOfPitsSentSuccesfully)
    {
        this.numberOfPitsSentSuccesfully = numberOfPitsSentSuccesfully;
    }
}
