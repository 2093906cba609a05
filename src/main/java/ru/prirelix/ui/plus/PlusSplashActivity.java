/*
 * Shows the user's Plus state and prices and starts a payment. onCreate wires three pay buttons
 * and starts two loaders together: id 1 for the state and id 2 for the prices. Their callbacks
 * fill the state line and show or hide each pay button. A pay click restarts loader 3 with the
 * method name under "value". That loader opens a progress dialog, and when it finishes it either
 * opens the returned pay link in a viewer or toasts the server's first error or a general one.
 */
package ru.prirelix.ui.plus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.market.PlusItemPrice;
import ru.prirelix.api.market.PlusPayCommand;
import ru.prirelix.api.market.PlusPayResponse;
import ru.prirelix.api.market.PlusPrice;
import ru.prirelix.api.market.PlusPriceResponse;
import ru.prirelix.api.market.PlusPricesCommand;
import ru.prirelix.api.market.PlusState;
import ru.prirelix.api.market.PlusStateResponse;
import ru.prirelix.api.market.PlusStateCommand;
import ru.prirelix.ui.ThrowableLoader;

/**
 * Plus offer, opened when the server answers that a feature needs Plus. Shows whether Plus is on
 * and a pay button for each payment method with a price; paying opens the payment page the server
 * links to.
 */
public class PlusSplashActivity extends APIActivity {

    /**
     * Filled by the state loader; hidden when no state comes back.
     */
    private TextView stateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plus_splash);
        setTitle(getString(R.string.plus_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stateText = (TextView) findViewById(R.id.plus_state);
        setPayClick(R.id.pay_card, "card");
        setPayClick(R.id.pay_sms, "sms");
        setPayClick(R.id.pay_inapp, "inapp");

        // Ids 1, 2 and 3 share this activity's LoaderManager, so they must stay distinct;
        // initLoader reuses an existing loader instead of loading again.
        getSupportLoaderManager().initLoader(1, null, stateCallbacks);
        getSupportLoaderManager().initLoader(2, null, pricesCallbacks);
        FlurryAgent.logEvent("Plus splash");
    }

    /**
     * Each button passes its method name, card, sms or inapp, to the pay loader.
     */
    private void setPayClick(int buttonId, final String method) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("value", method);
                // restartLoader rather than initLoader, so each click sends a new request instead
                // of getting the last result again.
                getSupportLoaderManager().restartLoader(3, args, payCallbacks);
            }
        });
    }

    private void showPrice(int buttonId, int textResId, PlusItemPrice price) {
        Button button = (Button) findViewById(buttonId);
        // A button is shown only for a method that has a price; the value is cast to int for the
        // string's format argument.
        if (price != null && price.isNotNull()) {
            button.setText(getString(textResId, (int) price.getValue()));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    protected LoaderManager.LoaderCallbacks<PlusStateResponse> stateCallbacks = new LoaderManager.LoaderCallbacks<PlusStateResponse>() {
        @Override
        public Loader<PlusStateResponse> onCreateLoader(int id, Bundle args) {
            return new ThrowableLoader<PlusStateResponse>(PlusSplashActivity.this, null) {
                @Override
                public PlusStateResponse loadData() throws Exception {
                    return new PlusStateCommand(PlusSplashActivity.this).getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PlusStateResponse> loader, PlusStateResponse data) {
            // With no response or no state in it, the state line is hidden.
            PlusState state = data != null ? data.getState() : null;
            if (state == null) {
                stateText.setVisibility(View.GONE);
                return;
            }
            // A trial counts as enabled, so it is told apart only inside the enabled case.
            if (state.isEnabled()) {
                stateText.setText(state.isTrial() ? R.string.plus_state_trial : R.string.plus_state_enabled);
            } else {
                stateText.setText(R.string.plus_state_disabled);
            }
            stateText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoaderReset(Loader<PlusStateResponse> loader) {
        }
    };

    protected LoaderManager.LoaderCallbacks<PlusPriceResponse> pricesCallbacks = new LoaderManager.LoaderCallbacks<PlusPriceResponse>() {
        @Override
        public Loader<PlusPriceResponse> onCreateLoader(int id, Bundle args) {
            return new ThrowableLoader<PlusPriceResponse>(PlusSplashActivity.this, null) {
                @Override
                public PlusPriceResponse loadData() throws Exception {
                    return new PlusPricesCommand(PlusSplashActivity.this).getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PlusPriceResponse> loader, PlusPriceResponse data) {
            // The spinner is hidden either way; with no price the error text appears and the pay
            // buttons stay as laid out.
            findViewById(R.id.pb_loading).setVisibility(View.GONE);
            PlusPrice price = data != null ? data.getPrice() : null;
            if (price == null) {
                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                return;
            }
            showPrice(R.id.pay_card, R.string.plus_pay_card, price.getCard());
            showPrice(R.id.pay_sms, R.string.plus_pay_sms, price.getSms());
            showPrice(R.id.pay_inapp, R.string.plus_pay_inapp, price.getInapp());
        }

        @Override
        public void onLoaderReset(Loader<PlusPriceResponse> loader) {
        }
    };

    protected LoaderManager.LoaderCallbacks<PlusPayResponse> payCallbacks = new LoaderManager.LoaderCallbacks<PlusPayResponse>() {
        @Override
        public Loader<PlusPayResponse> onCreateLoader(int id, final Bundle args) {
            // The dialog opens when the loader is created, so every pay click shows it;
            // onLoadFinished and onLoaderReset both remove it.
            createProgressDialog();
            return new ThrowableLoader<PlusPayResponse>(PlusSplashActivity.this, null) {
                @Override
                public PlusPayResponse loadData() throws Exception {
                    PlusPayCommand command = new PlusPayCommand(PlusSplashActivity.this);
                    // args is the bundle passed to restartLoader; it holds the method under
                    // "value".
                    command.setMethod(args.getString("value"));
                    return command.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PlusPayResponse> loader, PlusPayResponse data) {
            removeProgressDialog();
            if (data != null && data.getPayLink() != null) {
                FlurryAgent.logEvent("Plus pay link opened");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getPayLink())));
            } else {
                // The server's first error comes first; a null response, or one with no errors,
                // falls back to general_error.
                String message = data != null && !data.getErrors().isEmpty() ? data.getFirstError()
                        : getString(R.string.general_error);
                Toast.makeText(PlusSplashActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<PlusPayResponse> loader) {
            // The dialog is also removed when the loader is reset, which can happen without
            // onLoadFinished running.
            removeProgressDialog();
        }
    };
}
