/*
 * Acts as a full-screen relay after a shop step. When the "num" extra is 1, it opens MainActivity
 * with "fgNum" 4, clearing the activities above it, and finishes. Any other value, including a
 * missing extra that defaults to 0, leaves this activity open with no content view set.
 */
package net.lordavia.ge_puzzle_eng.view.popup;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import net.lordavia.ge_puzzle_eng.MainActivity;

public class PopupShopCompleteActivity extends AppCompatActivity {

    int cur_num = 0;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        cur_num = getIntent().getIntExtra("num", 0);

        if(cur_num==1){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("fgNum", 4);
            startActivity(intent);
            finish();
        }
    }
}
