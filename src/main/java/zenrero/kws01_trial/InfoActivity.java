/*
 * Shows a static screen built from the activity_info layout, opened by the main screen's info
 * button.
 */
package zenrero.kws01_trial;

import android.app.Activity;
import android.os.Bundle;

//バージョン情報
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);



    }

}
