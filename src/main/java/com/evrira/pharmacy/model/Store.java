package com.evrira.pharmacy.model;

import org.w3c.dom.Element;

/**
 * A store of the signed-in patient, as the login and profile answers give it.
 */
public class Store {
    private String mId = "";
    private String mName = "";
    private String mPhone = "";

    public Store(Element data) {
        mId = data.getAttribute("id");
        updateStore(data);
    }

    /**
     * Takes the name and phone that the profile answer gives; attributes it lacks keep their value.
     */
    public void updateStore(Element data) {
        if (data.hasAttribute("name")) {
            mName = data.getAttribute("name");
        }
        if (data.hasAttribute("telephone")) {
            mPhone = data.getAttribute("telephone");
        }
    }

    public String id() {
        return mId;
    }

    public String name() {
        return mName;
    }

    public String phone() {
        return mPhone;
    }
}
