/*
 * Record of one mail's ID, its spam or ham label, and a timestamp in milliseconds since the epoch.
 * The two-argument constructor stamps the current time. The label can be changed later, and
 * updateTimestamp resets the time to the moment of the call.
 */
package ch.ethz.dcg.spamato.filter.nubay;

public class MailEntry {

    private String id;
    private boolean spam;
    private long timestamp;
    
    public MailEntry(String id, boolean spam) {
        this(id, spam, System.currentTimeMillis());
    }
    
    public MailEntry(String id, boolean spam, long timestamp) {
        this.id = id;
        this.spam = spam;
        this.timestamp = timestamp;
    }

    public String getID() {
        return id;
    }
    
    public void setSpam(boolean spam){
        this.spam = spam;
    }
    
    public boolean isSpam() {
        return spam;
    }
    
    public void updateTimestamp(){
        timestamp = System.currentTimeMillis();
    }
    
    public long getTimestamp(){
        return timestamp;
    }

}
