/*
 * Shows a popup image, downloaded from the image endpoint by the "imgSeq" extra, and acts on a tap
 * according to the "linkUrl" extra. An empty link does nothing, "moreapps" returns to MainActivity
 * with a moreapps flag, and any other link opens in a viewer app. onClickCancel closes the popup.
 */
package net.lordavia.ge_puzzle_eng.view.popup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;

import net.lordavia.ge_puzzle_eng.MainActivity;
import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.EndPoints;

public class PopupActivity extends AppCompatActivity {
    private ImageView image_popup;
    private String linkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_view);
        Intent intent = getIntent();

        // Must be present in the intent, because the tap handler compares it without a null check.
        linkUrl =  intent.getStringExtra("linkUrl");

        Log.e("ts ", ":: "+linkUrl);

        // A missing "imgSeq" extra defaults to 0; the download runs on a background thread and the
        // bitmap is set on the main thread.
        new DownloadImageTask(findViewById(R.id.image_popup))
                .execute(EndPoints.IMAGE_RESOURCE + intent.getIntExtra("imgSeq",0));

        image_popup = findViewById(R.id.image_popup);

        initializeUI();
    }

    private void initializeUI() {
        image_popup.setOnClickListener(v -> {
            if(!linkUrl.equals("")) {
                if (linkUrl.equals("moreapps")){
                    Log.e("in ", ":: "+linkUrl);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("moreapps", "Y");
                    // CLEAR_TOP finishes the activities above an existing MainActivity, and
                    // SINGLE_TOP delivers the intent to that instance instead of creating a new
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    if(!linkUrl.startsWith("http")){
                        linkUrl = "http://"+linkUrl;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    startActivity(intent);
                }
            }
        });
    }


    public void onClickCancel(View v) {
        finish();
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmapImage = null;
            // Any error while opening or reading leaves the bitmap null, and onPostExecute then
            // sets that null on the ImageView.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmapImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmapImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
