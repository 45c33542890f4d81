/*
 * Shows a confirmation popup for the 25-piece unlock and, when the user agrees, starts a store
 * purchase of the "piece25" product through the billing object held by the application. A
 * successful result goes to that billing object first. The app then returns to MainActivity with a
 * "reload" extra.
 */
package net.lordavia.ge_puzzle_eng.view.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.lordavia.ge_puzzle_eng.MainActivity;
import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

public class PopupConfirmActivity extends AppCompatActivity{

    GlovalVariavles mGlovalVariavles;
    private String type;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_confirm);
        mGlovalVariavles = (GlovalVariavles) this.getApplication();
        type = getIntent().getStringExtra("type");
        TextView title = findViewById(R.id.title_patterns);
        TextView content = findViewById(R.id.popup_content);
        title.setText(R.string.popup_shop_title);
        content.setText(R.string.popup_shop_cont);

    }

    public void onClickNo(View v) {
        finish();
    }
    public void onClickYes(View v) {
        // Fixed product id; the outcome of the purchase flow arrives later through
        // onActivityResult below.
        mGlovalVariavles.billingModule.bp.purchase(this, "piece25");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the popup stays open and the user can try
        // again or press No.
        if ((resultCode == Activity.RESULT_OK)) {
            try{
                // The billing object sees the result first; the default activity handling runs
                // only when it reports that it did not handle the request.
                if (!mGlovalVariavles.billingModule.bp.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity, including this
                // popup, instead of stacking another copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("reload",true);
                startActivity(intent);
                finish();
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
