/*
 * Copies the bundled tutorial PDF out of the assets and renders each page into a bitmap as wide as
 * the screen, adding one ImageView per page to the pdf_pages layout. All the work happens in
 * onCreate on the main thread, so every page is drawn before the screen first shows. An
 * IOException from the copy or from opening the renderer is only logged and leaves the page list
 * empty.
 */
package com.alvinor.bravenoutdoor.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvinor.bravenoutdoor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the tutorial PDF shipped in the assets, one image per page. PdfRenderer reads only files,
 * so the asset is copied to the cache folder first.
 */
public class MyPdfViewActivity extends AppCompatActivity {

    private static final String TAG = "MyPdfViewActivity";
    private static final String TUTORIAL = "tutorial.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        setTitle(R.string.tutorial_title);
        LinearLayout pages = (LinearLayout) findViewById(R.id.pdf_pages);
        try {
            // The copy overwrites any earlier one in the cache folder each time the screen is
            // created.
            File file = new File(getCacheDir(), TUTORIAL);
            InputStream in = getAssets().open(TUTORIAL);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();

            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Height keeps the page's aspect ratio with integer division: a 612 by 792 point
                // page on a 1080-pixel-wide screen gives 1080 * 792 / 612 = 1397 pixels.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A new ARGB bitmap starts transparent; filling it white gives the page a paper
                // background wherever the PDF draws nothing.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // A PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
            renderer.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot show the tutorial", e);
        }
    }
}
