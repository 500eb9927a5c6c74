package com.evrira.pharmacy.model;

import java.util.Comparator;

/**
 * Orders prescriptions by store, then by Rx number, so that Data.order can group them by store.
 */
public class PrescriptionComparator implements Comparator<Prescription> {
    @Override
    public int compare(Prescription a, Prescription b) {
        int result = a.storeId().compareTo(b.storeId());
        return result != 0 ? result : a.rxnumber().compareTo(b.rxnumber());
    }
}
