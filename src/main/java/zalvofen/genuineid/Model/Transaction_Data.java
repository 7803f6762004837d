/*
 * Holds one transaction's values as plain fields, each with a getter and setter, so the database
 * layer and Gson can fill and read it without other logic.
 */
package zalvofen.genuineid.Model;

/**
 * One row of the Transactions table. Also turned into JSON and back with Gson, so it keeps a
 * no-arg constructor and plain fields.
 */
public class Transaction_Data {

    /**
     * Row id in the local table, as distinct from trans_id.
     */
    private int id;
    /**
     * Transaction id as a string.
     */
    private String trans_id;
    /**
     * 128 is the final state of an inspection job; anything else is still in processing.
     */
    private int status;
    /**
     * 2 hold, 1 approved, 0 rejected.
     */
    private int approvalState;
    /**
     * Paths or names of the three captured images; they stay null until set, so readers should
     * expect null.
     */
    private String front_image;
    private String back_image;
    private String face_image;
    /**
     * Epoch seconds as text.
     */
    private String create_time_stamp;
    /**
     * Free text kept as a String; nothing here parses or validates it.
     */
    private String results;
    private String notes;
    /**
     * An int flag rather than a boolean, so it maps directly to an integer column; it starts at 0.
     */
    private int is_Deleted;
    /**
     * An int flag like is_Deleted, starting at 0.
     */
    private int is_Sync;

    /**
     * Leaves every int at 0 and every String at null until the setters or Gson fill them.
     */
    public Transaction_Data() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTrans_id() {
        return trans_id;
    }

    public void setTrans_id(String trans_id) {
        this.trans_id = trans_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getApprovalState() {
        return approvalState;
    }

    public void setApprovalState(int approvalState) {
        this.approvalState = approvalState;
    }

    public String getFront_image() {
        return front_image;
    }

    public void setFront_image(String front_image) {
        this.front_image = front_image;
    }

    public String getBack_image() {
        return back_image;
    }

    public void setBack_image(String back_image) {
        this.back_image = back_image;
    }

    public String getFace_image() {
        return face_image;
    }

    public void setFace_image(String face_image) {
        this.face_image = face_image;
    }

    public String getCreate_time_stamp() {
        return create_time_stamp;
    }

    public void setCreate_time_stamp(String create_time_stamp) {
        this.create_time_stamp = create_time_stamp;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getIs_Deleted() {
        return is_Deleted;
    }

    public void setIs_Deleted(int is_Deleted) {
        this.is_Deleted = is_Deleted;
    }

    public int getIs_Sync() {
        return is_Sync;
    }

    public void setIs_Sync(int is_Sync) {
        this.is_Sync = is_Sync;
    }
}
