/*
 * Final step of route setup: shows the route, direction and stop held in
 * CTATrackerApplication.mUserRouteUnderCreation and lets the user name the route. onCreate copies
 * those values into fields, fills the summary views and fills the editor with suggestName's
 * suggestion. Create saves the edited name on the shared route and returns RESULT_OK, which the
 * calling choosers pass up; Cancel returns RESULT_CANCELED and leaves the shared route unchanged.
 */
package com.ralmetec.ctatrackerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public class UserRouteNameActivity extends Activity {
    private String mRouteId;
    private String mRouteName;
    private String mDirectionName;
    private String mStopName;

    private TextInputEditText mNameEditor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so that the inflated layout uses it.
        if (CTATrackerApplication.shouldUseDarkMode) {
            setTheme(R.style.BlackTheme);
        }
        else {
            setTheme(R.style.LightTheme);
        }

        // From API 30 (R) the window draws behind the system bars; the listener below pads the
        // decor view by the bar insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        setContentView(R.layout.createuserroute_nameandsummary);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener( (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                return insets;
            });
        }

        // The shared route must already have a direction and a stop, because both are dereferenced
        // here without a null check.
        mRouteId = CTATrackerApplication.mUserRouteUnderCreation.getRouteId();
        mRouteName = CTATrackerApplication.mUserRouteUnderCreation.getRouteName();
        mDirectionName = CTATrackerApplication.mUserRouteUnderCreation.getDirection().getDirectionName();
        mStopName = CTATrackerApplication.mUserRouteUnderCreation.getStop().getStopName();
        
        TextView tv = findViewById(R.id.createUserRouteNameAndSummary_RouteName);
        tv.setText(mRouteId + " " + mRouteName);
        tv = findViewById(R.id.createUserRouteNameAndSummary_Direction);
        tv.setText(mDirectionName);
        tv = findViewById(R.id.createUserRouteNameAndSummary_Stop);
        tv.setText(mStopName);

        mNameEditor = findViewById(R.id.createUserRouteNameAndSummary_UserRouteName);
        mNameEditor.setText(suggestName());

        MaterialButton mb = findViewById(R.id.createUserRouteNameAndSummary_create);
        mb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is written here; the rest of the shared route was filled by the
                // earlier screens.
                CTATrackerApplication.mUserRouteUnderCreation.setUserRouteName(mNameEditor.getText().toString());

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Same title rule as the choosers: 0 uses the create title, 1 the edit title, and any
        // other value keeps the default.
        if (CTATrackerApplication.mUserRouteUnderCreationState == 0)
            setTitle(R.string.str_userroutename_title);
        else if (CTATrackerApplication.mUserRouteUnderCreationState == 1)
            setTitle(R.string.str_userroutename_edit_title);

        MaterialButton mb2 = findViewById(R.id.createUserRouteNameAndSummary_cancel);
        mb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    protected String suggestName() {
        return mRouteId + " " +
                mRouteName + " " +
                parseForInitials(mDirectionName) +
                " @" +
                mStopName;
    }

    /**
     * Takes the first character of each word split on single spaces and uppercases the result, for
     * example "north bound" gives "NB". Every word must be non-empty: an empty source, a leading
     * space or a double space yields an empty word, and substring(0, 1) then throws
     * StringIndexOutOfBoundsException.
     */
    protected String parseForInitials(String source) {
        String firstLetters = "";

        String[] words = source.split(" ");

        for (String s: words) {
            firstLetters = firstLetters + s.substring(0, 1);
        }

        return firstLetters.toUpperCase();
    }
}
