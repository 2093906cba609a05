/*
 * Help screen that reacts to help-menu picks through OnItemSelectedListener, receiving a bundle
 * with "position" and "title". Positions 0 and 4 open TutorialActivity with tutorial 0 or 1.
 * Positions 1–3 and 5–7 pick an HTML asset, and 8 opens FeedbackActivity. In the two-pane layout
 * HTML pages are shown in a HelpFragment inside fragment_container; otherwise they open
 * HelpViewActivity. Each path that reaches the analytics step logs the page title first.
 */
package ru.prirelix.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.tutorial.TutorialActivity;
import ru.prirelix.ui.tutorial.TutorialPageFragment;
import ru.prirelix.util.LogUtils;

public class HelpActivity extends APIActivity implements OnItemSelectedListener {


    @Override
    public void onItemSelected(Bundle args) {
        LogUtils.d(HelpActivity.class.getName(), "args: " + args);

        // Stays empty for a position outside 0–8; both tutorial cases return before it is used.
        String file = "";
        int position = args.getInt("position");
        String title = args.getString("title");

        switch (position) {
            case 0: {
                Intent intent = new Intent(this, TutorialActivity.class);
                intent.putExtra("tutorial", 0);
                // The tutorial title comes from the help_menu array, with an empty string if the
                // position is out of range.
                intent.putExtra("title", getTitle(position, ""));

                startActivity(intent);
                return;
            }
            case 1:
                file = "about.html";
                break;
            case 2:
                file = "advices_budists.html";
                break;
            case 3:
                file = "advices_sleepys.html";
                break;
            case 4: {
                Intent intent = new Intent(this, TutorialActivity.class);
                intent.putExtra("tutorial", 1);
                intent.putExtra("title", getTitle(position, ""));
                // Only a positive payment cost replaces tutorial page 3. The cost is cut to an int
                // before formatting, so 99.5 in rubles shows as "99" followed by the currency.
                if (mDB.GetPaymentCost() > 0) {
                    String text = String.format(getResources().getString(R.string.tutorial_2_4), Integer.toString((int) mDB.GetPaymentCost()), mDB.GetPaymentCurrency());
                    TutorialPageFragment.TextReplace tr = new TutorialPageFragment.TextReplace();
                    tr.Text = text;
                    tr.TextSmall = getResources().getString(R.string.tutorial_2_4_small);
                    tr.PageNumber = 3;
                    intent.putExtra("string", tr);
                }
                startActivity(intent);
                return;
            }
            case 5:
                file = "faq.html";
                break;
            case 6:
                file = "agreement.html";
                break;
            case 7:
                file = "links.html";
                break;
            case 8:
                // This name is passed as "object.name" to FeedbackActivity, not loaded as an
                // asset.
                file = "_feedback";
                break;
        }

        Map<String, String> params = new HashMap<String, String>();
        // Analytics takes the title from help_menu by position, not the title carried in args.
        params.put("Page", getTitle(position, ""));
        FlurryAgent.logEvent("Help sub-page", params);

        final Class<?> cls = position == 8 ? FeedbackActivity.class : HelpViewActivity.class;

        Intent intent = new Intent(this, cls);
        intent.putExtra("object.name", file);
        intent.putExtra("title", title);

        // Feedback always opens as its own activity, even in the two-pane layout.
        if (isTwoPane() && cls == HelpViewActivity.class) {
            HelpFragment helpFragment = new HelpFragment();
            helpFragment.setArguments(intent.getExtras());
            showFragment(helpFragment);
        } else {
            startActivity(intent);
        }
    }

    private void showFragment(Fragment fragment) {
        // The container is made visible before the first fragment is placed into it.
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Looks up the help_menu entry for position and returns defaultTitle when the position is out
     * of range.
     */
    private String getTitle(int position, String defaultTitle) {
        String[] menuItems = getResources().getStringArray(R.array.help_menu);
        return ((position >= 0) && (position < menuItems.length)) ? menuItems[position] : defaultTitle;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        setTitle(R.string.menu_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshInProgress(false);

        FlurryAgent.logEvent("Help");
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }
}
