package com.galdarex.android.recargas.retail.Adapter.Contact;

/**
 * A phone contact offered by the recharge form's autocomplete.
 */
public class Contact {

    private String name;
    private String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
