package app.channel;

/**
 * One row of the report table, as EventLog builds it.
 */
public class DbRecord {
    public String key;
    public String value;
    public String extra;
    public int state;
    public int level;
    public long timestamp;
}
