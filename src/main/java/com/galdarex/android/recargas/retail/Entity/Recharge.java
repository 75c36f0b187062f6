/*
 * ORMLite entity for one recharge, with a JSON form used by backups. toJSON writes the eight
 * stored columns and the JSON constructor reads them back. mountIndex is neither stored nor
 * written, so a recharge loaded either way has it at 0.
 */
package com.galdarex.android.recargas.retail.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A queued or sent recharge. The id is generated with AUTOINCREMENT, so sqlite_sequence holds the
 * next id that DatabaseHelper.updateSequence sets from the server; a restored backup keeps its ids.
 */
@DatabaseTable
public class Recharge {

    /**
     * allowGeneratedIdInsert lets createOrUpdate insert a row with the id it already carries
     * instead of taking a new one.
     */
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * A phone number or a Nauta account, so it is stored as text.
     */
    @DatabaseField(columnName = "number")
    private String number;

    @DatabaseField(columnName = "mount")
    private int mount;

    @DatabaseField(columnName = "status")
    private String status;

    @DatabaseField(columnName = "paid")
    private boolean paid;

    @DatabaseField(columnName = "date")
    private Date date;

    @DatabaseField(columnName = "message")
    private String message;

    /**
     * Position of mount in DefaultConfiguration.MOUNTS, for the form; not stored.
     */
    private int mountIndex;

    /**
     * ORMLite builds rows read from the table through this no-argument constructor.
     */
    public Recharge() {
    }

    /**
     * Reads the keys written by toJSON.
     */
    public Recharge(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        number = json.getString("number");
        mount = json.getInt("mount");
        status = json.getString("status");
        paid = json.getBoolean("paid");
        // The date travels as milliseconds since the epoch, the long that toJSON writes.
        date = new Date(json.getLong("date"));
        // The key may be absent: org.json's put with a null value removes the key, so optString
        // returns null here instead of throwing.
        message = json.optString("message", null);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("number", number);
        json.put("mount", mount);
        json.put("status", status);
        json.put("paid", paid);
        // Needs a non-null date, written as a long in the form the constructor reads.
        json.put("date", date.getTime());
        json.put("message", message);
        return json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getMount() {
        return mount;
    }

    public void setMount(int mount) {
        this.mount = mount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMountIndex() {
        return mountIndex;
    }

    public void setMountIndex(int mountIndex) {
        this.mountIndex = mountIndex;
    }
}
