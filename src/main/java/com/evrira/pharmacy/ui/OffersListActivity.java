/*
 * Loads the offers of one store, named by the "storephone" intent extra, and lists each offer's
 * title. Offers are kept as XML elements, and value reads the text of their first "title" and
 * "url" children. Tapping a row downloads that offer's URL through Data and then opens the file
 * with whatever app handles its MIME type. Both results arrive through onUiThread, which closes
 * the progress dialog first, and an error text is shown in place of the result.
 */
package com.evrira.pharmacy.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.DownloadFileDelegate;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The offers of the store whose phone is the "storephone" extra; a tap downloads the offer's file
 * and opens it.
 */
public class OffersListActivity extends ClientActivity implements Data.OffersListener, DownloadFileDelegate {
    /**
     * Runs parallel to the adapter rows, so a tapped position indexes the same offer; each load
     * replaces it as a whole.
     */
    private ArrayList<Element> mOffers = new ArrayList<>();
    private ArrayAdapter<String> mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers);
        setHeader(R.string.offers);

        ListView list = (ListView) findViewById(R.id.offers_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showProgressDialog(getString(R.string.loading));
                // Makes sure the public Downloads directory exists before the download starts.
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                Data.instance().downloadOffer(OffersListActivity.this, value(mOffers.get(position), "url"), OffersListActivity.this);
            }
        });
        showProgressDialog(getString(R.string.loading));
        Data.instance().loadOffers(this, getIntent().getStringExtra("storephone"), this);
    }

    private static String value(Element offer, String name) {
        // Reads the text of the first child element with that tag name, so the offer must contain
        // one.
        return offer.getElementsByTagName(name).item(0).getTextContent();
    }

    @Override
    public void onOffersLoaded(final ArrayList<Element> offerList, final String error) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // On error, the previous offers and rows stay as they were.
                if (error != null) {
                    showError(error);
                    return;
                }
                mOffers = offerList;
                mAdapter.clear();
                for (Element offer : offerList) {
                    mAdapter.add(value(offer, "title"));
                }
            }
        });
    }

    @Override
    public void onDownloadFinished(final File file, final String error) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    showError(error);
                    return;
                }
                // Takes the extension from the file name, so "a.pdf" gives "pdf", then looks up
                // its MIME type; an unknown extension gives a null type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
                } catch (ActivityNotFoundException ex) {
                    showError("Failed open: " + file.getName());
                }
            }
        });
    }
}
