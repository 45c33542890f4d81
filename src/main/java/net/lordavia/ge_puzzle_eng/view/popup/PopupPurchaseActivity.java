/*
 * Shows a purchase popup that offers either a single content item or a whole package. Prices and
 * preview-image ids arrive as intent extras. Each preview image is fetched from the image endpoint
 * by its own background task and set into its ImageView when the task finishes. The buy buttons
 * start a store purchase through the application's shared billing object. A successful result is
 * passed to that object before the app returns to MainActivity with a "reload" extra.
 */
package net.lordavia.ge_puzzle_eng.view.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;

import net.lordavia.ge_puzzle_eng.MainActivity;
import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

public class PopupPurchaseActivity extends AppCompatActivity {

    GlovalVariavles mGlovalVariavles;
    /**
     * Product ids for the billing purchase call: contId buys the single item and allContId buys
     * the package.
     */
    private String contId;
    private String allContId;
    /**
     * Sequence ids appended to EndPoints.IMAGE_RESOURCE to build the two preview image URLs.
     */
    private String singleImgSeq;
    private String packageImgSeq;
    TextView allItem_price;
    TextView singleItem_price;
    ImageButton btn_cancel;
    /**
     * Price strings shown exactly as received in the price TextViews, with no formatting here.
     */
    private String contprice;
    private String allContIdprice;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_purchase);
        mGlovalVariavles = (GlovalVariavles) this.getApplication();


        Intent passedIntent = getIntent();
        contId = passedIntent.getStringExtra("contId");
        allContId = passedIntent.getStringExtra("allContId");
        singleImgSeq = passedIntent.getStringExtra("packImgSeq");
        packageImgSeq = passedIntent.getStringExtra("allImgSeq");
        contprice = passedIntent.getStringExtra("contPrice");
        allContIdprice = passedIntent.getStringExtra("allContIdPrice");
        singleItem_price = findViewById(R.id.singleItem_price);
        allItem_price = findViewById(R.id.allItem_price);
        ImageView packImg1 = findViewById(R.id.pack_contentSingle);
        // Each preview gets its own task, which fills only the ImageView handed to its
        // constructor.
        new DownloadImageTask(packImg1)
                .execute(EndPoints.IMAGE_RESOURCE+singleImgSeq);
        ImageView packImg2 = findViewById(R.id.pack_contentPackage);
        new DownloadImageTask(packImg2)
                .execute(EndPoints.IMAGE_RESOURCE+packageImgSeq);
        singleItem_price.setText(contprice);
        allItem_price.setText(allContIdprice);
    }

    public void onClickBuySingle(View v) {
        // Buys the single item by contId; the result comes back through onActivityResult.
        mGlovalVariavles.billingModule.bp.purchase(this, contId);
    }
    public void onClickBuyPackage(View v) {
        mGlovalVariavles.billingModule.bp.purchase(this, allContId);
    }
    public void onClickCancel(View v) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is processed; any other result leaves the popup open.
        if ((resultCode == Activity.RESULT_OK)) {
            try{
                // The billing object handles the result first; the default handling runs only if
                // the billing object declines it.
                if (!mGlovalVariavles.billingModule.bp.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                Intent intent = new Intent(this, MainActivity.class);
                // Clears the activities above MainActivity, including this popup, rather than
                // stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("reload",true);
                startActivity(intent);
                finish();
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Downloads one image URL off the main thread and shows it in the ImageView given at
     * construction.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            // Stays null if opening or decoding the stream fails, so onPostExecute then sets a
            // null bitmap and the ImageView shows no image.
            Bitmap bitmapImage = null;
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmapImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmapImage;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, which is why the view can be updated here.
            bmImage.setImageBitmap(result);
        }
    }
}
