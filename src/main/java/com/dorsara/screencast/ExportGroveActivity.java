package com.dorsara.screencast;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArraySet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ExportGroveActivity extends AppCompatActivity {
    ImageView qrView;
    TextView linkText;
    ListView itemsTable;
    Button btnCopy;
    Button btnShare;

    /**
     * Holds list row positions: those below CONNECTION_START_POS are the fixed items, and the rest
     * map to connectionList entries offset by CONNECTION_START_POS.
     */
    Set<Integer> selectedItems;
    List<Connection> connectionList;

    /**
     * Edge length in pixels of the square QR bitmap, recomputed by sizeQr on each layout change.
     */
    private int codeSize = 800;

    private static final String TAG = "ExportGroveActivity";

    private static final int COLOR_BLACK = 0xFF000000;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private static final int VIDEO_ITEM_POS = 0;
    private static final int AUDIO_ITEM_POS = 1;
    private static final int RECORD_ITEM_POS = 2;
    private static final int CONNECTION_START_POS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_grove);

        qrView = findViewById(R.id.qr_image);
        linkText = findViewById(R.id.link_text);
        itemsTable = findViewById(R.id.items_table);
        btnCopy = findViewById(R.id.btn_copy);
        btnShare = findViewById(R.id.btn_share);

        btnCopy.setOnClickListener(v -> copyLink());
        btnShare.setOnClickListener(v -> shareLink());

        selectedItems = new ArraySet<>();

        // Loaded once; the order of this list fixes which row each connection occupies, and
        // generateLink relies on that same order.
        connectionList = Connection.find(Connection.class, null, null, null, "name", null);
        String[] fixedItems = getResources().getStringArray(R.array.grove_export_parameters);
        List<String> itemsListText = new ArrayList<String>(Arrays.asList(fixedItems));
        for (Connection conn: connectionList) {
            itemsListText.add(conn.name);
        }
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_checked, itemsListText);
        itemsTable.setAdapter(itemsAdapter);
        // Only active connections start selected, and no QR is drawn here; the first layout of
        // qrView calls sizeQr, which draws it.
        int pos = CONNECTION_START_POS;
        for (Connection conn: connectionList) {
            if (conn.active) {
                selectedItems.add(pos);
                itemsTable.setItemChecked(pos, true);
            }
            pos++;
        }
        itemsTable.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            CheckedTextView checkedTextView = (CheckedTextView) view;
            // The row's checked state after the click decides whether its position joins or leaves
            // the selection before the link is rebuilt.
            boolean checked = checkedTextView.isChecked();
            if (checked) {
                selectedItems.add(position);
            } else {
                selectedItems.remove(position);
            }
            updateQR();
        });

        qrView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,
                                          int leftWas, int topWas, int rightWas, int bottomWas) ->
                sizeQr(right - left, bottom - top) );
    }

    protected void sizeQr(int width, int height) {
        // Example: a 1080 by 1500 view gives 1080, which is over 800 so it halves to 540; a
        // 750-pixel view stays 750, then rounds down to 748 below.
        int size = Math.min(width, height);
        codeSize = size;
        if( codeSize > 800) {
            codeSize = size / 2;
        }
        // Clears the low two bits, rounding the size down to a multiple of 4.
        codeSize = codeSize & (~3);
        updateQR();
    }

    protected void copyLink() {
        // Copies whatever link updateQR last displayed successfully.
        String url = linkText.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getText(R.string.grove_link_label), url);
        clipboard.setPrimaryClip(clip);
    }

    protected void shareLink() {
        String url = linkText.getText().toString();
        CharSequence title = getText(R.string.grove_link_label);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        Intent shareIntent = Intent.createChooser(sendIntent, title);
        startActivity(shareIntent);
    }

    protected void updateQR() {
        // Try to generate QR, log the error if it fails
        try {
            String text = generateLink();
            Bitmap bit = encodeAsBitmap(text);
            qrView.setImageBitmap(bit);
            linkText.setText(text);
        } catch (Exception ex) {
            Log.e(TAG, "QR generation failed: " + ex.getLocalizedMessage());
        }
    }

    private String generateLink() {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("larix");
        builder.authority("set");
        builder.appendPath("v1");
        // Items are appended to the URI in the set's iteration order, not in the order they were
        // clicked.
        for(Integer i: selectedItems) {
            switch (i) {
                default:
                    // Connection item
                    Connection connection = connectionList.get(i-CONNECTION_START_POS);
                    if (connection != null) {
                        SettingsUtils.connToGrove(connection, builder);
                    }
                    break;
                case RECORD_ITEM_POS:
                    SettingsUtils.groveRecordConfig(this, builder);
                    break;
                case AUDIO_ITEM_POS:
                    SettingsUtils.groveAudioConfig(this, builder);
                    break;
                case VIDEO_ITEM_POS:
                    SettingsUtils.groveVideoConfig(this, builder);
                    break;
            }
        }

        return builder.build().toString();
    }

    Bitmap encodeAsBitmap(String contents) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE,
                    codeSize, codeSize, null);
        } catch (IllegalArgumentException iae) {
            // A null result reaches qrView.setImageBitmap in updateQR.
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and others opaque white, stored row by row at
                // offset y times w.
                pixels[offset + x] = result.get(x, y) ? COLOR_BLACK : COLOR_WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A stride of w matches the row-major layout of the pixels array.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
