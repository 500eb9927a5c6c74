package com.evrira.pharmacy.ui;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * A prescription transfer to Data's first store, mailed through the server.
 */
public class EmailTransferActivity extends EmailRefillActivity {

    @Override
    protected int title() {
        return R.string.email_transfer;
    }

    @Override
    protected StoreInfo transferStore() {
        return Data.instance().getStoreInfoList().isEmpty() ? null : Data.instance().getStoreInfoList().get(0);
    }
}
