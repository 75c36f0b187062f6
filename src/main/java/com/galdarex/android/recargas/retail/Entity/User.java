/*
 * Holds a user account both as an ORMLite row in the User table and as a Serializable value. The
 * email is the primary key, and name, credit, cost, phone, enabled, responsable and the recharge
 * summary are stored columns. passw, inscriptionCode and updatePassw carry no DatabaseField, so
 * they live only on the object and come back unset from a query.
 */
package com.galdarex.android.recargas.retail.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class User implements Serializable {

    /**
     * Changing this id makes User objects serialized under the old id fail to deserialize.
     */
    private static final long serialVersionUID = -222864131214757024L;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * As the id column, email must be non-null and distinct for each row, and the Dao's String key
     * looks users up by it.
     */
    @DatabaseField(columnName = "email", unique = true, id = true)
    private String email;

    /**
     * Credit is a float while cost is kept as text, so an amount like 0.1 is held here only
     * approximately.
     */
    @DatabaseField(columnName = "credit")
    private float credit;

    @DatabaseField(columnName = "cost")
    private String cost;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "enabled")
    private boolean enabled;

    @DatabaseField(columnName = "responsable")
    private String responsable;

    /**
     * Starts as an empty string through both constructors, not as null.
     */
    @DatabaseField(columnName = "resumen")
    private String rechargeResume = "";

    private String passw;
    private String inscriptionCode;
    private boolean updatePassw = false;

    /**
     * ORMLite builds rows from query results through this no-argument constructor, leaving the
     * other fields at their defaults.
     */
    public User() {

    }

    /**
     * The inscription argument fills inscriptionCode.
     */
    public User(String name, String email, String passw, float credit, String cost, String phone, boolean enabled, String responsable, String inscription) {
        this.name = name;
        this.email = email;
        this.passw = passw;
        this.credit = credit;
        this.cost = cost;
        this.phone = phone;
        this.enabled = enabled;
        this.responsable = responsable;
        this.inscriptionCode = inscription;
        this.rechargeResume = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassw() {
        return passw;
    }

    public void setPassw(String passw) {
        this.passw = passw;
    }

    public float getCredit() {
        return credit;
    }

    public void setCredit(float credit) {
        this.credit = credit;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getResponsable() {
        return responsable;
    }

    public void setResponsable(String responsable) {
        this.responsable = responsable;
    }

    public String getInscriptionCode() {
        return inscriptionCode;
    }

    public void setInscriptionCode(String inscriptionCode) {
        this.inscriptionCode = inscriptionCode;
    }

    public boolean isUpdatePassw() {
        return updatePassw;
    }

    public void setUpdatePassw(boolean updatePassw) {
        this.updatePassw = updatePassw;
    }

    public String getRechargeResume() {
        return rechargeResume;
    }

    public void setRechargeResume(String rechargeResume) {
        this.rechargeResume = rechargeResume;
    }
}
